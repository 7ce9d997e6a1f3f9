package app.utils

import android.util.Log

/** Logs the analytics event of this name. */
fun String.logEvent() {
    Log.i("Analytics", this)
}
