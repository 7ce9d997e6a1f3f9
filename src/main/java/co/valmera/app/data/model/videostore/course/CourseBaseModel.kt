package co.valmera.app.data.model.videostore.course

/** A course of the store, as lists show it. */
class CourseBaseModel(val id: Int = 0, val name: String? = null)
