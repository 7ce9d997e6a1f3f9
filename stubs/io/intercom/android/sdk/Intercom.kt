// Stand-in for the Intercom SDK, which works only once initialized with the app's Intercom keys:
// a client whose user can be logged out.
package io.intercom.android.sdk

class Intercom private constructor() {
    var loggedIn = true
        private set

    fun logout() {
        loggedIn = false
    }

    companion object {
        private val client = Intercom()

        fun client(): Intercom = client
    }
}
