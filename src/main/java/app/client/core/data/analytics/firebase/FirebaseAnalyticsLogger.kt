package app.client.core.data.analytics.firebase

import android.content.Context
import android.util.Log

/** Firebase Analytics events; Firebase Analytics needs the app's keys, which can't be had here, so each event is only logged. */
object FirebaseAnalyticsLogger {

    fun logEvent(eventName: String, properties: HashMap<String, Any>, context: Context) {
        Log.i("Analytics", "Firebase $eventName $properties")
    }
}
