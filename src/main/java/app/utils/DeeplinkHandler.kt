package app.utils

import android.content.Context
import android.content.Intent
import app.course.CourseActivity
import app.ui.login.otp.SplashActivity
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity

/**
 * Opens the screen a deeplink names: ASSIGNMENT or WEB (the page at paramOne), COURSE (the course
 * of id paramOne), AGORA_LIVE, AGORA_NEW or AGORA_SCHEDULED (the live classes, given the link's screen
 * and paramOne), UTIL_LOGIN_REGISTRATION (the launcher, where a guest logs in or signs up). Other
 * screens, and no deeplink, open nothing.
 */
object DeeplinkHandler {

    fun getDeeplinkIntent(context: Context, deeplink: DeeplinkModel?): Intent? = when (deeplink?.screen) {
        "ASSIGNMENT", "WEB" -> Intent(context, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", deeplink?.paramOne)
        "COURSE" -> Intent(context, CourseActivity::class.java).putExtra("PARAM_COURSE_ID", deeplink?.paramOne?.toIntOrNull() ?: -1)
        "AGORA_LIVE", "AGORA_NEW", "AGORA_SCHEDULED" -> Intent(context, AgoraLiveClassesActivity::class.java)
            .putExtra("PARAM_DEEPLINK_SCREEN", deeplink?.screen).putExtra("PARAM_DEEPLINK_PARAM", deeplink?.paramOne)
        "UTIL_LOGIN_REGISTRATION" -> Intent(context, SplashActivity::class.java)
        else -> null
    }

    fun buildIntent(context: Context, deeplink: DeeplinkModel?): Intent? = getDeeplinkIntent(context, deeplink)

    /** Opens the deeplink's screen; the last argument, which callers give as null, is not used. */
    fun openDeeplink(context: Context, deeplink: DeeplinkModel?, source: Any? = null) {
        getDeeplinkIntent(context, deeplink)?.let { context.startActivity(it) }
    }

    fun handleDeeplink(context: Context, deeplink: DeeplinkModel?, source: Any?) = openDeeplink(context, deeplink)
}
