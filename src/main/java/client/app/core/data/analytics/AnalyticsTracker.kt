package client.app.core.data.analytics

import android.content.Context
import android.util.Log

object AnalyticsTracker {

    /** Logs an analytics event (its properties, ACTION among them) about the given user. */
    fun trackEvent(context: Context, properties: HashMap<String, Any>, userId: Int) {
        Log.i("Analytics", "$properties user=$userId")
    }
}
