package co.valmera.app.ui.common.videostore.recommendCourse

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Recommends a course to students (its screen is not part of this app slice). */
class RecommendCourseActivity : Activity() {
    companion object {
        fun createIntent(context: Context, courseId: Int, courseName: String, title: String?, message: String?): Intent =
            Intent(context, RecommendCourseActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_RECOMMEND_TITLE", title)
                .putExtra("PARAM_RECOMMEND_MESSAGE", message)
    }
}
