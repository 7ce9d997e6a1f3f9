package co.valmera.app.data.model.videostore.contentupdates

import co.valmera.app.data.model.videostore.content.ContentBaseModel

class GetCourseUpdatesModel(val data: CourseUpdateBaseModel? = null) {

    /** A course's content updates, and whether this user has accepted them (YesNo). */
    class CourseUpdateBaseModel(
        val contentUpdates: ArrayList<ContentBaseModel> = ArrayList(),
        val metaData: MetaData? = null,
        val isAccepted: Int = 0
    )

    class MetaData(val lastModified: String? = null, val resources: Resources? = null)

    class Resources(val videos: Int? = null, val files: Int? = null, val tests: Int? = null)
}
