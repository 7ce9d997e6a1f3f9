// Stand-in for the WebEngage SDK (not served): a user that can be logged out.
package com.webengage.sdk.android

class WebEngage private constructor() {
    private val user = User()

    fun user(): User = user

    class User {
        var loggedIn = true
            private set

        fun logout() {
            loggedIn = false
        }
    }

    companion object {
        private val instance = WebEngage()

        fun get(): WebEngage = instance
    }
}
