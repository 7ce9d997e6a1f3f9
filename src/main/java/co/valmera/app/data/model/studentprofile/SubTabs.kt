package co.valmera.app.data.model.studentprofile

import co.valmera.app.data.model.base.GsonParcelable
import co.valmera.app.data.model.base.gsonCreator

/** A sub-tab of a profile tab (1 batch tests, 2 course tests), with the filters it offers. */
class SubTabs(val id: Int? = null, val name: String? = null, val filters: ArrayList<SubTabFilter>? = null) : GsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = gsonCreator<SubTabs>()
    }
}
