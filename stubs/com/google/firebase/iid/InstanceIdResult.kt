// Stand-in for Firebase Instance ID's result type (Firebase needs the app's project keys).
package com.google.firebase.iid

interface InstanceIdResult {
    val token: String
}
