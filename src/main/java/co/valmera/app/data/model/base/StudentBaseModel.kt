/*
 * A student's id and name, 0 and null until given.
 */
package co.valmera.app.data.model.base

class StudentBaseModel(var studentId: Int = 0, var name: String? = null)
