package app.core.main.util

import android.content.Context
import app.utils.AppConstants

/** AppConstants' event for every user, as the overview's add-to-my-courses button names it. */
object EventLogger {

    fun logEvent(context: Context, event: String) = AppConstants.logEvent(context, event)
}
