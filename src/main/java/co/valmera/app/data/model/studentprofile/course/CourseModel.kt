/*
 * A course from a user's course list: its id (0 when absent) and name.
 */
package co.valmera.app.data.model.studentprofile.course

class CourseModel(val id: Int = 0, val name: String? = null)
