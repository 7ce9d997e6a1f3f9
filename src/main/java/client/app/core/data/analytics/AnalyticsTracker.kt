package client.app.core.data.analytics

import android.app.Activity
import android.content.Context
import android.util.Log

object AnalyticsTracker {

    /** Logs an analytics event (its properties, ACTION among them) about the given user. */
    fun trackEvent(context: Context, properties: HashMap<String, Any>, userId: Int) {
        Log.i("Analytics", "$properties user=$userId")
    }

    /** Logs an analytics event (its properties, ACTION among them) about the signed-in user. */
    fun trackEvent(activity: Activity, properties: HashMap<String, Any>) {
        Log.i("Analytics", "$properties")
    }

    fun trackCourseEvent(activity: Activity, properties: HashMap<String, Any>) = trackEvent(activity, properties)
}
