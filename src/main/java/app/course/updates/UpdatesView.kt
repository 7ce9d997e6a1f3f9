package app.course.updates

import co.valmera.app.data.model.videostore.contentupdates.GetCourseUpdatesModel.CourseUpdateBaseModel

/** The course updates screen, as its presenter drives it. */
interface UpdatesView {
    /** Null when the updates could not be loaded. */
    fun showUpdates(courseUpdates: CourseUpdateBaseModel?)

    fun onUpdatesAccepted()
}
