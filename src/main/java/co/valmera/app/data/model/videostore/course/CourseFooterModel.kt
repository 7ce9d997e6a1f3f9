package co.valmera.app.data.model.videostore.course

/**
 * A card at the foot of a course's overview: another course to open, or an action (its id and
 * value, with the action's text).
 */
class CourseFooterModel(
    val title: String? = null,
    val course: CourseBaseModel? = null,
    val actionId: Int = 0,
    val actionValue: String? = null,
    val actionText: String? = null
)
