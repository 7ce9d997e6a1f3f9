package app.utils

import android.content.Context
import android.content.Intent
import app.course.CourseActivity
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity

/**
 * Opens the screen a deeplink names: ASSIGNMENT or WEB (the page at paramOne), COURSE (the course
 * of id paramOne). Other screens open nothing.
 */
object DeeplinkHandler {

    fun getDeeplinkIntent(context: Context, deeplink: DeeplinkModel): Intent? = when (deeplink.screen) {
        "ASSIGNMENT", "WEB" -> Intent(context, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", deeplink.paramOne)
        "COURSE" -> Intent(context, CourseActivity::class.java).putExtra("PARAM_COURSE_ID", deeplink.paramOne?.toIntOrNull() ?: -1)
        else -> null
    }

    fun openDeeplink(context: Context, deeplink: DeeplinkModel) {
        getDeeplinkIntent(context, deeplink)?.let { context.startActivity(it) }
    }
}
