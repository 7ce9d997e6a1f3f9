/*
 * Holds an attachment's URL, which stays null when the server omits it.
 */
package co.valmera.app.data.model.notices.history

class Attachment(val url: String? = null)
