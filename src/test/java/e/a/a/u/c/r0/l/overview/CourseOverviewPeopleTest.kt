/*
 * Drives the course overview inside CourseActivity for different signed-in users and checks what
 * each user sees and which screens their taps start. Each test calls open() with a course id and a
 * user id (11 and 2 by default) and can call it again to rebuild the activity for another user.
 * Views are read by id. Started screens are checked through Robolectric's shadow of the activity.
 * To change a course, a test edits the JSON that Courses holds and then waits for the screen to
 * reload, because requests answer on other threads.
 */
package e.a.a.u.c.r0.l.overview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.login.otp.SplashActivity
import app.utils.events.BooleanEvent
import backend.Courses
import co.shield.kyvjj.R
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseOverviewPeopleTest : OverviewTest() {

    /**
     * Edits the name in course "11"'s overview details; a screen already shown keeps the old name
     * until something makes it reload.
     */
    private fun rename(name: String) = Courses.course("11").getAsJsonObject("overview").getAsJsonObject("details").addProperty("name", name)

    @Test
    fun theOwnerSeesTheFacultiesAndAddsOne() {
        // User 1 gets the owner's view in these tests, so the faculty list ends with an add row.
        open(user = 1)
        val faculty = activity.findViewById<RecyclerView>(R.id.rv_faculties)
        // rowTexts reads tv_content_name and tv_content_detail of every row, so the add row is
        // position 1, which is clicked below.
        assertEquals(listOf("Asha Rao", "Add faculty"), rowTexts(faculty))
        view(R.id.tv_view_all_faculties).performClick()
        // started() takes the next started intent off the shadow; 11 is the default course id of
        // open().
        assertEquals(11, started().getIntExtra("param_course_id", 0))
        // bound creates and binds a fresh holder, so the click reaches the listener the adapter
        // sets without a layout pass.
        bound(faculty, 1).performClick()
        // The add-faculty screen is started for a result, unlike the view-all link, so it is read
        // from the for-result queue.
        val add = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StoreFacultiesActivity::class.java.name, add.intent.component!!.className)
        assertTrue(add.intent.getBooleanExtra("param_add_faculty", false))
        // Renaming before the result arrives lets the name check below prove that RESULT_OK made
        // the screen reload.
        rename("Physics for Class 12 (2027)")
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, null)
        waitUntil { text(R.id.tv_course_name) == "Physics for Class 12 (2027)" }
    }

    @Test
    fun aResellerSeesThePermissionsAndCallsTheOwner() {
        // Course 14 with user 1 shows the reseller links.
        open(courseId = 14, user = 1)
        assertEquals(activity.getString(R.string.edit_permissions), text(R.id.tv_view_permissions))
        view(R.id.tv_view_permissions).performClick()
        val permissions = started()
        assertEquals(CourseResellPermissionsActivity::class.java.name, permissions.component!!.className)
        assertEquals(arrayListOf("Videos", "Tests"), permissions.getStringArrayListExtra("PARAM_PERMISSIONS"))
        view(R.id.tv_faculty_mobile).performClick()
        val call = started()
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:+919800000007", call.dataString)
        // Each user rebuilds the screen; neither 2 nor 7 sees the permissions link.
        for (user in listOf(2, 7)) {
            open(courseId = 14, user = user)
            assertFalse(shown(R.id.tv_view_permissions))
        }
    }

    @Test
    fun aStudentTalksToTheTutorOnceTheCameraAndStorageAreAllowed() {
        open()
        view(R.id.ll_chat).performClick()
        // Robolectric records a permission request as a started activity with this action, so the
        // first chat tap asks for permissions instead of opening the chat.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        val asked = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Request code 1 with both permissions denied gives only the toast and starts no chat.
        fragment.onRequestPermissionsResult(1, asked, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.camera_storage_permission_required_for_chat_funtionality), ShadowToast.getTextOfLatestToast())
        // Grants the permissions in the shadow application before the granted result, so the app's
        // own permission state matches what is passed next.
        shadowOf(app).grantPermissions(*asked)
        fragment.onRequestPermissionsResult(1, asked, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val chat = started()
        assertEquals(ChatWindowActivity::class.java.name, chat.component!!.className)
        // The conversation source id is the course id, 11.
        assertEquals(11, chat.getIntExtra("CONVERSATION_SOURCE_ID", 0))

        // For user 6 the chat tap starts SplashActivity instead of the chat.
        open(user = 6)
        view(R.id.ll_chat).performClick()
        assertEquals(SplashActivity::class.java.name, started().component!!.className)
        open(user = 1)
        assertFalse(shown(R.id.ll_chat))
    }

    @Test
    fun videoRestrictionsSamplingAndViewingLimitsShowWhenTheCourseHasThem() {
        open()
        view(R.id.iv_video_restriction).performClick()
        // The restriction tap shows a bottom sheet; rowTexts flattens both of its sections,
        // headings and details, into one list.
        val hints = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals(
            listOf("Video Permission", "Videos play only in the app", "Screen recording is blocked", "—", "Preview Course Feature", "The first 2 minutes of every video are free"),
            rowTexts(hints.findViewById(R.id.recycler_recipients)!!)
        )
        view(R.id.ll_student_video_restriction).performClick()
        val limits = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals(View.VISIBLE, limits.findViewById<TextView>(R.id.tv_video_restriction_title)!!.visibility)
        assertEquals(
            listOf("Views", "1. Each video can be watched 3 times", "Duration", "1. Each view can last up to twice the video's length"),
            rowTexts(limits.findViewById(R.id.recycler_recipients)!!)
        )
        // Course 13 has neither kind of restriction, so both entries are hidden.
        open(courseId = 13)
        assertFalse(shown(R.id.iv_video_restriction))
        assertFalse(shown(R.id.ll_student_video_restriction))
    }

    @Test
    fun aDeletedDownloadAndAChangedCourseSettingReloadTheOverview() {
        open()
        rename("Physics for Class 12 (2027)")
        // A download event that is not a deletion must not reload; settle() waits a fixed second
        // because nothing visible shows a request finished, and the old name proves no reload
        // happened.
        app.eventBus().send(DownloadUpdateSocketEvent(isDeleted = false))
        settle()
        assertEquals("Physics for Class 12", text(R.id.tv_course_name))
        app.eventBus().send(DownloadUpdateSocketEvent(isDeleted = true))
        waitUntil { text(R.id.tv_course_name) == "Physics for Class 12 (2027)" }
        // A course-setting update sets the fragment's enabledFlag to 1 and gives the upcoming
        // pager three pages.
        app.repository().publishCourseUpdate(BooleanEvent(true))
        waitUntil { fragment.enabledFlag == 1 && (view(R.id.upcoming_view_pager) as androidx.viewpager.widget.ViewPager).adapter!!.count == 3 }
    }
}
