package app.ui.base

import co.valmera.app.ValmeraApplication

/** Deletes what the logged-out user left in the app's cache. */
class LogoutCleanupThread : Thread() {

    override fun run() {
        ValmeraApplication.instance.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
