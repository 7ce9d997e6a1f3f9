package co.valmera.app.data.model.studentprofile

import co.valmera.app.data.model.base.GsonParcelable
import co.valmera.app.data.model.base.gsonCreator

/** A filter a tab offers, by the request key it fills: dateRange, testType, batchIdColl or courses. */
class SubTabFilter(val key: String? = null) : GsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = gsonCreator<SubTabFilter>()
    }
}
