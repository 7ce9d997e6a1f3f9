package co.valmera.app.data.model.studentprofile

import co.valmera.app.data.model.base.GsonParcelable
import co.valmera.app.data.model.base.gsonCreator

/** A tab of the student's profile (its category), with the filters it offers. */
class Tab(val tabCategory: Int? = null, val filters: ArrayList<SubTabFilter>? = null) : GsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = gsonCreator<Tab>()
    }
}
