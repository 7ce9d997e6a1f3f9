package app.analytics.events

import android.content.Context
import android.util.Log

/**
 * The course screen's analytics events, each with its properties (ACTION, courseId, courseName ...).
 * The analytics services can't be had here, so each event is only logged.
 */
object AnalyticsTracker2 {

    fun trackEvent(context: Context, properties: HashMap<String, Any>) = log("event", properties)

    fun trackActivityEvent(context: Context, properties: HashMap<String, Any>) = log("event", properties)

    fun trackAction(context: Context, properties: HashMap<String, Any>) = log("action", properties)

    fun logCourseAction(context: Context, properties: HashMap<String, Any>) = log("course action", properties)

    fun trackCouponAction(context: Context, properties: HashMap<String, Any>) = log("coupon action", properties)

    fun trackCourseShare(context: Context, properties: HashMap<String, Any>) = log("course share", properties)

    fun logCourseShare(context: Context, properties: HashMap<String, Any>) = log("course share", properties)

    fun logShareCourse(context: Context, properties: HashMap<String, Any>) = log("course share", properties)

    fun trackResellPermissions(context: Context, properties: HashMap<String, Any>) = log("resell permissions", properties)

    fun trackResellClick(context: Context, properties: HashMap<String, Any>) = log("resell click", properties)

    fun trackTalkToTutor(context: Context, properties: HashMap<String, Any>) = log("talk to tutor", properties)

    private fun log(kind: String, properties: HashMap<String, Any>) {
        Log.i("Analytics", "$kind $properties")
    }
}
