package co.valmera.app.data.model.videostore.course

/** An answer that lists courses. */
class CourseListModel(val data: CourseList? = null) {

    /** A list of courses; the overview only hands it to its adapter. */
    class CourseList
}
