/*
 * Drives the updates tab of CourseActivity against the backend seed, signed in as user 2. Each
 * test opens a course and waits until the content panel or the no-content panel shows. It then
 * reads the counts, the row texts and the intents that row taps start. Refreshes and accepts
 * change the seed, so later reads see the new data.
 */
package app.course.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.course.CourseActivity
import backend.Backend
import co.shield.kyvjj.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class CourseUpdatesFragmentTest : AppTest() {

    private fun open(courseId: Int): CourseActivity {
        signIn(2)
        val activity = Robolectric.buildActivity(CourseActivity::class.java, Intent().putExtra("PARAM_COURSE_ID", courseId).putExtra("PARAM_TAB", "updates")).setup().get()
        // Waiting on either panel lets the same helper serve courses with and without updates.
        waitUntil { activity.findViewById<View>(R.id.ll_main_content_updates).visibility == View.VISIBLE || activity.findViewById<View>(R.id.ll_no_content).visibility == View.VISIBLE }
        return activity
    }

    private fun CourseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The rows' texts (name and detail). */
    private fun CourseActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rv_content_updates)
        // Each row reads as name, " | ", detail. Every position is forced into a bound holder
        // through row(), one at a time.
        return (0 until list.adapter!!.itemCount).map { row(it).let { v -> v.findViewById<TextView>(R.id.tv_content_name).text.toString() + " | " + v.findViewById<TextView>(R.id.tv_content_detail).text } }
    }

    private fun CourseActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.rv_content_updates)
        // Scrolls, measures at exactly 480 pixels wide and at most 2000 high, then lays out, so
        // that a holder exists for the position. The !! fails the test if it still does not.
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 480, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun CourseActivity.tap(position: Int): Intent {
        row(position).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each tap reads only
        // the one it started.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun theScreenShowsTheCountsTheDateAndTheRows() {
        val activity = open(11)
        // Each count reads as the number, a newline, then the label.
        assertEquals(listOf("2\nVideo(s)", "1\nFile(s)", "2\nTest(s)"), listOf(R.id.tv_num_videos, R.id.tv_num_files, R.id.tv_num_tests).map { activity.text(it) })
        assertTrue(activity.text(R.id.tv_last_modified).contains("Nov 2026"))
        // "New" after the type marks updates that are not yet accepted.
        assertEquals("Electrostatics | Folder · New", activity.rows().first())
        assertEquals("Mock test | Test · New", activity.rows().last())
    }

    @Test
    fun aCourseWithoutUpdatesShowsTheNoContentPanel() {
        assertEquals(View.VISIBLE, open(12).findViewById<View>(R.id.ll_no_content).visibility)
    }

    @Test
    fun pullToRefreshLoadsAgain() {
        val activity = open(12)
        // The second seed course is course 12, which showed no content until now. Only a fresh
        // load can show this new video.
        Backend.seed.getAsJsonArray("courses")[1].asJsonObject.getAsJsonArray("contentUpdates")
            .add(JsonObject().apply { addProperty("id", 601); addProperty("name", "Atoms"); addProperty("type", "VIDEO") })
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { activity.findViewById<View>(R.id.ll_main_content_updates).visibility == View.VISIBLE }
        // The list now holds just the single new row.
        assertEquals(listOf("Atoms | Video · New"), activity.rows())
    }

    @Test
    fun acceptingMarksTheUpdatesReloadsAndBroadcasts() {
        val activity = open(11)
        var refreshed = false
        // The receiver on the local refresh action records that accepting sent it.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshed = true }
        }, IntentFilter("INTENT_FILTER_REFRESH_CONTENT"))
        activity.findViewById<View>(R.id.btn_accept_updates).performClick()
        // Waits for the reload, in which the first row has lost its New tag.
        waitUntil { activity.rows().first() == "Electrostatics | Folder" }
        assertTrue(refreshed)
        // The seed records user 2, the signed-in user, as having accepted course 11's updates.
        assertEquals(2, Backend.seed.getAsJsonArray("courses")[0].asJsonObject.getAsJsonArray("updatesAcceptedBy")[0].asInt)
    }

    @Test
    fun eachKindOfContentOpensItsScreen() {
        val activity = open(11)
        activity.tap(4).let {
            assertEquals(InstructionsActivity::class.java.name, it.component!!.className)
            // The test id travels as an Int extra, with a cms key built from it.
            assertEquals(9001, it.getIntExtra("PARAM_TEST_ID", 0))
            assertEquals("cms-9001", it.getStringExtra("PARAM_CMS_ACT"))
        }
        assertEquals("https://tests.valmera.example/t/9002", activity.tap(5).also { assertEquals(CMSWebviewActivity::class.java.name, it.component!!.className) }.getStringExtra("PARAM_CMS_URL"))
        assertEquals("https://media.valmera.example/d/504.pdf", activity.tap(3).also { assertEquals(PdfViewerActivity::class.java.name, it.component!!.className) }.getStringExtra("PARAM_DOC_URL"))
        activity.tap(1).let {
            assertEquals(PlayVideoActivity::class.java.name, it.component!!.className)
            assertEquals("dQw4w9WgXcQ", it.getStringExtra("PARAM_VIDEO_ID"))
            // The course id goes as a String in PARAM_SOURCE_ID.
            assertEquals("11", it.getStringExtra("PARAM_SOURCE_ID"))
        }
        activity.tap(2).let {
            assertEquals(OnlineExoPlayerActivity::class.java.name, it.component!!.className)
            // The content travels as a Serializable extra, with its seek reset to 0 and the course
            // id and source type set.
            val content = it.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel
            assertEquals(0L, content.lastSeek)
            assertEquals(11, content.courseId)
            assertEquals("course", content.sourceType)
        }
    }
}
