package co.valmera.app.data.model.studentprofile.Assignment

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** An assignment given to a student: its title, batch or course, date, status and where it opens. */
class AssignmentModel(
    val id: Int = 0,
    val title: String? = null,
    val source: String? = null,
    val date: String? = null,
    val status: String? = null,
    val deeplink: DeeplinkModel? = null
)
