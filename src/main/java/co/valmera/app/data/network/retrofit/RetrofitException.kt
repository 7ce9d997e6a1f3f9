package co.valmera.app.data.network.retrofit

import com.google.gson.JsonParser
import retrofit2.Response
import java.io.IOException

/**
 * A failed API call: an HTTP error response (with the server's error body), a network failure, or
 * anything else that went wrong.
 */
class RetrofitException(
    message: String?,
    val kind: Kind,
    val statusCode: Int = -1,
    /** The "message" of the server's JSON error body; null when there is none. */
    val errorMessage: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause) {

    enum class Kind { NETWORK, HTTP, UNEXPECTED }

    /** The server refused the access token. */
    val isUnauthorized: Boolean get() = kind == Kind.HTTP && statusCode == 401

    /** An HTTP error whose body is the API's error object. */
    val isApiError: Boolean get() = kind == Kind.HTTP && errorMessage != null

    fun code(): Int = statusCode

    fun httpCode(): Int = statusCode

    fun isErrorResponse(): Boolean = isApiError

    companion object {
        fun from(throwable: Throwable): RetrofitException = when (throwable) {
            is RetrofitException -> throwable
            is retrofit2.HttpException -> httpError(throwable.response()!!)
            is IOException -> RetrofitException(throwable.message, Kind.NETWORK, cause = throwable)
            else -> RetrofitException(throwable.message, Kind.UNEXPECTED, cause = throwable)
        }

        private fun httpError(response: Response<*>): RetrofitException {
            val message = try {
                JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
                    .get("message")?.takeUnless { it.isJsonNull }?.asString
            } catch (e: Exception) {
                null
            }
            return RetrofitException("${response.code()} ${response.message()}", Kind.HTTP, response.code(), message)
        }
    }
}
