/*
 * Base of responses that may carry a server message.
 */
package co.valmera.app.data.model.base

open class BaseResponseModel(val message: String? = null)
