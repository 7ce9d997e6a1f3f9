/*
 * An id and a name with a selection flag that starts unselected.
 */
package co.valmera.app.data.model.base

class NameId(var id: Int = 0, var name: String? = null, var isSelected: Boolean = false) {
    fun setIsSelected(selected: Boolean) {
        isSelected = selected
    }
}
