/*
 * The lead-creation answer: lead id, instalment id and message, each possibly null.
 */
package co.valmera.app.data.model.payments.ezcredit

class CreateLeadResponse(val leadId: Int? = null, val instalmentId: Int? = null, val message: String? = null)
