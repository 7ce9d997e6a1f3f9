package app.course

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.course.updates.CourseUpdatesFragment
import co.shield.kyvjj.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity

/**
 * A course's screen, for the course of PARAM_COURSE_ID (named PARAM_COURSE_NAME): its content
 * updates.
 */
class CourseActivity : AppCompatActivity(), CourseUpdatesFragment.FragmentListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)
        val courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        val courseName = intent.getStringExtra("PARAM_COURSE_NAME").orEmpty()
        title = courseName
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, CourseUpdatesFragment.newInstance(courseId, courseName))
                .commit()
        }
    }

    // Robolectric's android-all, which the build compiles against, holds the platform's hidden
    // Context.getUserId(): Int, which the public SDK leaves out; this is the listener's own method.
    @Suppress("RETURN_TYPE_MISMATCH_ON_OVERRIDE")
    override fun getUserId(): Long = (application as ValmeraApplication).appComponent.dataManager().userId.toLong()

    override fun openContent(contentId: Int, userId: Long, courseId: Int, resTitle: String) {
        startActivity(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_FOLDER_ID", contentId)
                .putExtra("PARAM_TITLE", resTitle)
        )
    }
}
