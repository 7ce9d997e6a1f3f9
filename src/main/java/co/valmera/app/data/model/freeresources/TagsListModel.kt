/*
 * Wraps a list of tags as id-name pairs, null when absent.
 */
package co.valmera.app.data.model.freeresources

import co.valmera.app.data.model.base.NameId

class TagsListModel(val tagsList: TagsList = TagsList()) {
    class TagsList(val list: ArrayList<NameId>? = null)
}
