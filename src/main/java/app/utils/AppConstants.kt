package app.utils

import android.content.Context
import android.util.Log
import android.widget.Toast

object AppConstants {

    /** The kinds of test a student takes. */
    enum class TestType(val value: Int) { Online(1), Offline(2), Practice(3), Subjective(4) }

    /** Where content is opened from. */
    enum class Source(val value: Int) { COURSE(1) }

    /** Where content is opened from, as the overview names it (the same values as Source). */
    enum class ContentSource(val value: Int) { COURSE(1) }

    /** What a live class belongs to. */
    enum class EntityType(val value: Int) { MULTIPLE_COURSE(1) }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    enum class UserType(val value: Int) { TUTOR(1), STUDENT(2), PARENT(3), GUEST(4) }

    enum class YesNo(val value: Int) { NO(0), YES(1) }

    /** The screens a help video is made for. */
    enum class HelpVideoType(val value: Int) { ADD_BATCH_MATERIAL(1) }

    enum class LoginMode(val type: Int) { MODE_LOGGED_OUT(0), MODE_LOGGED_IN(1) }

    /**
     * Analytics events, for every user, for tutors or for students. The analytics services can't be had
     * here, so each event is only logged (the context they would need is not used).
     */
    fun logEvent(context: Context?, event: String) = log("all", event)

    fun logTutorEvent(context: Context?, event: String) = log("tutors", event)

    fun logStudentEvent(context: Context?, event: String) = log("students", event)

    fun trackTutorEvent(context: Context?, event: String) = logTutorEvent(context, event)

    fun trackStudentEvent(context: Context?, event: String) = logStudentEvent(context, event)

    fun logTrack(context: Context?, event: String) = logTutorEvent(context, event)

    fun logTrackOther(context: Context?, event: String) = logStudentEvent(context, event)

    fun sendEvent(context: Context?, event: String) = logStudentEvent(context, event)

    private fun log(audience: String, event: String) {
        Log.i("Analytics", "$event ($audience)")
    }
}
