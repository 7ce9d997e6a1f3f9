/*
 * Carries a student's user id and name; @JvmField makes CREATOR a static field, the form Android's
 * Parcelable lookup expects.
 */
package co.valmera.app.data.model.studentprofile

import co.valmera.app.data.model.base.GsonParcelable
import co.valmera.app.data.model.base.gsonCreator

/** The student a profile shows. */
class MetaData(val userId: Int? = null, val name: String? = null) : GsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = gsonCreator<MetaData>()
    }
}
