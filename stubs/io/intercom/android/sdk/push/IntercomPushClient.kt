// Stand-in for the Intercom SDK's push client (Intercom needs the app's keys): keeps the last push
// token sent.
package io.intercom.android.sdk.push

import android.app.Application

class IntercomPushClient {
    fun sendTokenToIntercom(application: Application, token: String) {
        lastToken = token
    }

    companion object {
        var lastToken: String? = null
            private set
    }
}
