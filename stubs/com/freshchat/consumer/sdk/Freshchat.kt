// Stand-in for the Freshchat SDK (not served): keeps the push token it is given until the user is
// reset.
package com.freshchat.consumer.sdk

import android.content.Context

class Freshchat private constructor() {
    var pushRegistrationToken: String? = null
        private set

    fun setPushRegistrationToken(token: String) {
        pushRegistrationToken = token
    }

    companion object {
        private val instance = Freshchat()

        fun getInstance(context: Context): Freshchat = instance

        fun resetUser(context: Context) {
            instance.pushRegistrationToken = null
        }
    }
}
