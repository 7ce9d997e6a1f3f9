/*
 * An auth token with its expiry time, null and 0 until given.
 */
package co.valmera.app.data.model.base

class AuthTokenModel(val authToken: AuthToken = AuthToken()) {
    class AuthToken(val token: String? = null, val tokenExpiryTime: Long = 0)
}
