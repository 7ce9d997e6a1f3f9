package co.valmera.app.ui.common.videostore.batchdetail.overview.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent

/** The permissions a course's owner gives its resellers, to view or edit (its screen is not part of this app slice). */
class CourseResellPermissionsActivity : Activity() {
    companion object {
        /** canEdit is 1 to edit the permissions, 0 to view them. */
        fun createIntent(context: Context, courseId: Int, courseName: String, title: String, permissions: ArrayList<String>, canEdit: Int): Intent =
            Intent(context, CourseResellPermissionsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_TITLE", title)
                .putStringArrayListExtra("PARAM_PERMISSIONS", permissions)
                .putExtra("PARAM_CAN_EDIT", canEdit)
    }
}
