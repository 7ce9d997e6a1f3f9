/*
 * Drives the course overview's actions through OverviewTest's helpers: open a course as some user,
 * click a view or list row, then check the started intent, a toast, a dialog or the course stored
 * in the backend. open() without arguments shows course 11, as the course-id extras confirm. Users
 * differ in what they may do, so the same action is often repeated after reopening as another user
 * or course. Free content is opened by kind, and the download paths run both with storage already
 * granted and through the runtime permission request.
 */
package e.a.a.u.c.r0.l.overview

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.login.otp.SplashActivity
import backend.Courses
import co.shield.kyvjj.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseOverviewActionsTest : OverviewTest() {

    /**
     * Fails the test for an intent without an explicit component.
     */
    private fun className(intent: Intent) = intent.component!!.className

    @Test
    fun aStudentLikesAndUnlikesTheCourse() {
        open()
        // The count is read first so the check holds for any seed value. Each click must toggle
        // the label and move the count by one.
        val likes = text(R.id.tv_likes_value).toInt()
        view(R.id.llLikeCourse).performClick()
        waitUntil { text(R.id.tvLikeCourse) == activity.getString(R.string.unlike_course) && text(R.id.tv_likes_value) == "${likes + 1}" }
        view(R.id.llLikeCourse).performClick()
        waitUntil { text(R.id.tvLikeCourse) == activity.getString(R.string.like_course) && text(R.id.tv_likes_value) == "$likes" }
    }

    @Test
    fun aGuestIsSentToLoginInsteadOfLikingOrOpeningContent() {
        // For user 6 both buttons start the login splash instead. After settling the like label is
        // unchanged, so no like went through.
        open(user = 6)
        view(R.id.llLikeCourse).performClick()
        assertEquals(SplashActivity::class.java.name, className(started()))
        view(R.id.btn_view_content).performClick()
        assertEquals(SplashActivity::class.java.name, className(started()))
        settle()
        assertEquals(activity.getString(R.string.like_course), text(R.id.tvLikeCourse))
    }

    @Test
    fun shareSendsTheCourseLinkAndSocialLinksOpenTheirPage() {
        open()
        view(R.id.ll_share_course).performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent, so the course link is read from the text of
        // its EXTRA_INTENT.
        assertTrue((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!).contains("https://valmera.example/c/11"))
        // Course 13 lists its social links in a dialog; picking the second opens that page by its
        // URL.
        open(courseId = 13)
        view(R.id.ll_share_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("WhatsApp", "Telegram"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it) })
        shadowOf(dialog.listView).performItemClick(1)
        assertEquals("https://t.me/valmeraphysics", started().dataString)
    }

    @Test
    fun aTutorAddsAPreviewCourseToMyCoursesOnlyWithTheTermsTicked() {
        open(courseId = 14, user = 1)
        assertEquals(activity.getString(R.string.add_to_my_course), text(R.id.btn_bottom))
        // Course 14 can be added by user 1 and is shown with its minimum price and resale share.
        assertEquals(listOf("₹4999.00", "70%"), listOf(text(R.id.tv_min_course_value), text(R.id.tv_percent_resale_share)))
        (view(R.id.cb_resale_t_c) as CheckBox).isChecked = false
        // With the terms box unticked the button only toasts; with it ticked, the add completes
        // asynchronously.
        view(R.id.btn_bottom).performClick()
        assertEquals(activity.getString(R.string.agree_terms_conditions), ShadowToast.getTextOfLatestToast())
        (view(R.id.cb_resale_t_c) as CheckBox).isChecked = true
        view(R.id.btn_bottom).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.added_to_my_courses) }
        // After adding, the bottom button is gone and resale pricing is offered, its sheet showing
        // the price in a different format.
        open(courseId = 14, user = 1)
        assertFalse(shown(R.id.ll_bottom_btn))
        assertEquals(activity.getString(R.string.resale_pricing), text(R.id.tv_resale_pricing))
        view(R.id.tv_resale_pricing).performClick()
        val resale = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("₹ 4999.00/-", resale.findViewById<TextView>(R.id.tv_price)!!.text.toString())
    }

    @Test
    fun theFootersCourseCardOpensThatCourse() {
        open()
        row(R.id.rv_footer, 0).performClick()
        val course = started()
        assertEquals(OnlineBatchDetailActivity::class.java.name, className(course))
        assertEquals(14, course.getIntExtra("PARAM_COURSE_ID", 0))
    }

    @Test
    fun aFooterActionsCoursesShowInTheFooterAndOpen() {
        open()
        // Row 1 is an actions card: clicking it refills the footer with the matching courses,
        // after which row 0 is course 11 itself.
        row(R.id.rv_footer, 1).performClick()
        waitUntil { rowTexts(activity.findViewById(R.id.rv_footer)) == listOf("Physics for Class 12") }
        row(R.id.rv_footer, 0).performClick()
        assertEquals(11, started().getIntExtra("PARAM_COURSE_ID", 0))
    }

    @Test
    fun aTutorRecommendsTheCourse() {
        open(user = 1)
        view(R.id.llRecommendCourse).performClick()
        val intent = started()
        assertEquals(RecommendCourseActivity::class.java.name, className(intent))
        assertEquals(11, intent.getIntExtra("PARAM_COURSE_ID", 0))
        // The recommend screen gets the course id and a title built from the course name.
        assertEquals("Recommend Physics for Class 12", intent.getStringExtra("PARAM_RECOMMEND_TITLE"))
    }

    @Test
    fun onlyTheOwnerPublishesTheCourse() {
        // User 7 is refused with a toast. User 1 publishes, which the seed records and the button
        // label reflects.
        open(courseId = 13, user = 7)
        assertEquals(activity.getString(R.string.publish_course), text(R.id.btn_bottom))
        view(R.id.btn_bottom).performClick()
        assertEquals(activity.getString(R.string.only_owner_can_publish_this_course), ShadowToast.getTextOfLatestToast())
        open(courseId = 13, user = 1)
        view(R.id.btn_bottom).performClick()
        waitUntil { Courses.course("13").get("published").asBoolean && text(R.id.btn_bottom) != activity.getString(R.string.publish_course) }
    }

    @Test
    fun readMoreAndReadLessToggleTheDescription() {
        open()
        view(R.id.tv_read_more).performClick()
        assertEquals(activity.getString(R.string.read_less), text(R.id.tv_read_more))
        view(R.id.tv_read_more).performClick()
        assertEquals(activity.getString(R.string.read_more), text(R.id.tv_read_more))
    }

    @Test
    fun allContentOpensTheCoursesContent() {
        open()
        view(R.id.btn_view_content).performClick()
        val intent = started()
        assertEquals(ContentActivity::class.java.name, className(intent))
        assertEquals(11, intent.getIntExtra("PARAM_COURSE_ID", 0))
    }

    @Test
    fun freeContentOpensByItsKind() {
        // Granting storage first keeps the clicks below clear of the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        // For course 11, row 0 is a video played by its id and row 1 a hosted video starting from
        // seek 0. Row 2 is a test that opens its instructions for the default user but its stats
        // for user 1.
        row(R.id.rvFreeContent, 0).performClick()
        assertEquals("dQw4w9WgXcQ", started().also { assertEquals(PlayVideoActivity::class.java.name, className(it)) }.getStringExtra("PARAM_VIDEO_ID"))
        row(R.id.rvFreeContent, 1).performClick()
        val hosted = started()
        assertEquals(OnlineExoPlayerActivity::class.java.name, className(hosted))
        assertEquals(0L, (hosted.getSerializableExtra("PARAM_CONTENT") as ContentBaseModel).lastSeek)
        row(R.id.rvFreeContent, 2).performClick()
        assertEquals(9001, started().also { assertEquals(InstructionsActivity::class.java.name, className(it)) }.getIntExtra("PARAM_TEST_ID", 0))
        open(user = 1)
        row(R.id.rvFreeContent, 2).performClick()
        assertEquals(StoreTestStatsActivity::class.java.name, className(started()))
        open(courseId = 13)
        // Course 13 holds a PDF, an item opened in detail view and a test opened in the web view.
        row(R.id.rvFreeContent, 0).performClick()
        assertEquals("https://media.valmera.example/d/601.pdf", started().also { assertEquals(PdfViewerActivity::class.java.name, className(it)) }.getStringExtra("PARAM_DOC_URL"))
        row(R.id.rvFreeContent, 1).performClick()
        assertTrue(started().getBooleanExtra("PARAM_IS_DETAIL_VIEW", false))
        row(R.id.rvFreeContent, 2).performClick()
        assertEquals("https://tests.valmera.example/t/603", started().also { assertEquals(CMSWebviewActivity::class.java.name, className(it)) }.getStringExtra("PARAM_CMS_URL"))
    }

    @Test
    fun aHostedVideoIsSavedForOfflineUse() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        // A long press downloads the hosted video. The row then reads Downloaded, and an .m3u8
        // playlist with its header is written under filesDir.
        assertTrue(row(R.id.rvFreeContent, 1).performLongClick())
        waitUntil { "Downloaded" in (row(R.id.rvFreeContent, 1).findViewById<TextView>(R.id.tv_content_detail).text) }
        assertTrue(java.io.File(app.filesDir, "downloads/503.m3u8").readText().startsWith("#EXTM3U"))
    }

    @Test
    fun aHostedVideoIsSavedOnceStorageIsAllowed() {
        open()
        // Without the grant, the long press starts the system permission request instead.
        assertTrue(row(R.id.rvFreeContent, 1).performLongClick())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        val asked = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A denial with code 72 only toasts. After granting, the same code resumes the download,
        // and no further screen is started.
        fragment.onRequestPermissionsResult(72, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.storage_permission_required_pdf_msg), ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(*asked)
        fragment.onRequestPermissionsResult(72, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { "Downloaded" in (row(R.id.rvFreeContent, 1).findViewById<TextView>(R.id.tv_content_detail).text) }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anInterruptedPermissionRequestOpensNoTest() {
        open()
        // The test row also asks for storage first. An empty result under code 73, as an
        // interrupted request delivers, must open nothing.
        row(R.id.rvFreeContent, 2).performClick()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        fragment.onRequestPermissionsResult(73, arrayOf(), intArrayOf())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
