package co.valmera.app.data.model.videostore.course

/** An answer that lists courses. */
class CourseListModel(val data: CourseList? = null) {

    /** The courses a footer action selects. */
    class CourseList(val courses: List<CourseBaseModel>? = null)
}
