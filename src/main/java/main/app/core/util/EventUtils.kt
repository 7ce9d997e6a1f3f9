package main.app.core.util

import android.content.Context
import app.utils.AppConstants

/** AppConstants' student and tutor events, as the overview's share button names them. */
object EventUtils {

    fun logStudentEvent(context: Context, event: String) = AppConstants.logStudentEvent(context, event)

    fun logTutorEvent(context: Context, event: String) = AppConstants.logTutorEvent(context, event)
}
