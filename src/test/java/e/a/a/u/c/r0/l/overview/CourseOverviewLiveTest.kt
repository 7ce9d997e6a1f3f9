/*
 * Covers the live-class parts of the course overview: the upcoming-classes pager, the owner's
 * sheet of upcoming classes with an other-faculty switch, the live stream card for a buyer and for
 * the default user, the meeting card shown on course 13, and a tutor's go-live, schedule and
 * recharge paths. Pager pages are built by calling the adapter directly, and each sheet is taken
 * as the latest dialog.
 */
package e.a.a.u.c.r0.l.overview

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.shield.kyvjj.R
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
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

@RunWith(RobolectricTestRunner::class)
class CourseOverviewLiveTest : OverviewTest() {

    private fun pager() = view(R.id.upcoming_view_pager) as ViewPager

    /**
     * Pages are not laid out in the test, so each is instantiated into a throwaway FrameLayout to
     * get a clickable view.
     */
    private fun page(i: Int) = pager().adapter!!.instantiateItem(FrameLayout(activity), i) as View

    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog

    @Test
    fun upcomingClassesJoinOrFollowTheirLink() {
        open()
        assertTrue(shown(R.id.ll_upcoming_new))
        assertEquals(2, pager().adapter!!.count)
        // Page 0 joins in-app with the live id and course 11 as entity; page 1 carries a link and
        // opens in the web view.
        page(0).performClick()
        val join = started()
        assertEquals(AgoraLiveClassesActivity::class.java.name, join.component!!.className)
        assertEquals("701", join.getStringExtra("PARAM_LIVE_ID"))
        assertEquals(11, join.getIntExtra("PARAM_ENTITY_ID", 0))
        page(1).performClick()
        val link = started()
        assertEquals(CMSWebviewActivity::class.java.name, link.component!!.className)
        assertEquals("https://meet.valmera.example/703", link.getStringExtra("PARAM_CMS_URL"))
    }

    @Test
    fun theOwnerListsUpcomingClassesWithTheOtherFacultysAndJoinsOne() {
        open(user = 1)
        view(R.id.tv_view_more_upcoming).performClick()
        val sheet = sheet()
        val list = sheet.findViewById<RecyclerView>(R.id.rv_upcoming_live)!!
        waitUntil { list.adapter!!.itemCount == 2 }
        assertTrue(sheet.findViewById<View>(R.id.ll_show_other_faculty)!!.visibility == View.VISIBLE)
        // The switch adds the other faculty's class to the sheet and sets enabledFlag to 1, and
        // the pager grows to three as well.
        sheet.findViewById<SwitchCompat>(R.id.sb_other_faculty)!!.isChecked = true
        waitUntil { list.adapter!!.itemCount == 3 && fragment.enabledFlag == 1 }
        assertTrue(rowTexts(list).contains("Optics revision"))
        waitUntil { pager().adapter!!.count == 3 }
        // A reopened sheet still lists three, so the switch's effect outlasts the sheet; joining
        // from it also closes it.
        view(R.id.tv_view_more_upcoming).performClick()
        val again = sheet()
        val saved = again.findViewById<RecyclerView>(R.id.rv_upcoming_live)!!
        waitUntil { saved.adapter!!.itemCount == 3 }
        bound(saved, 2).performClick()
        assertEquals(AgoraLiveClassesActivity::class.java.name, started().component!!.className)
        assertFalse(again.isShowing)
    }

    @Test
    fun aBuyerJoinsTheLiveClassAndOthersAreToldWhyTheyCannot() {
        // User 8 joins with the live id sent as the deeplink parameter.
        open(user = 8)
        val card = view(R.id.ll_live_stream)
        assertTrue(card.visibility == View.VISIBLE)
        card.findViewById<TextView>(R.id.tv_go_live).performClick()
        val join = started()
        assertEquals(AgoraLiveClassesActivity::class.java.name, join.component!!.className)
        assertEquals("701", join.getStringExtra("PARAM_DEEPLINK_PARAM"))

        // The default user instead gets a sheet explaining the purchase needed, without a back
        // button; its purchase button only dismisses it.
        open()
        view(R.id.ll_live_stream).findViewById<TextView>(R.id.tv_go_live).performClick()
        val dialog = sheet()
        assertEquals("Buy this course to join its live classes", dialog.findViewById<TextView>(R.id.description_tv)!!.text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_go_back)!!.visibility)
        dialog.findViewById<Button>(R.id.btn_purchase)!!.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aZoomClassOpensFromItsCard() {
        // Only course 13 shows the meeting card, which opens its link in the web view.
        open(courseId = 13)
        assertTrue(shown(R.id.ll_zoom_live_new))
        view(R.id.tv_start_zoom).performClick()
        assertEquals("https://zoom.valmera.example/j/13", started().getStringExtra("PARAM_CMS_URL"))
        open()
        assertFalse(shown(R.id.ll_zoom_live_new))
    }

    @Test
    fun aTutorGoesLiveOrSchedulesOrIsOfferedARecharge() {
        // For user 1 the two buttons open the new and scheduled live screens, named by the
        // deeplink screen extra.
        open(user = 1)
        val card = view(R.id.ll_live_stream_new)
        assertTrue(card.visibility == View.VISIBLE)
        card.findViewById<TextView>(R.id.tv_go_live).performClick()
        assertEquals("AGORA_NEW", started().getStringExtra("PARAM_DEEPLINK_SCREEN"))
        card.findViewById<TextView>(R.id.tv_schedule_live).performClick()
        assertEquals("AGORA_SCHEDULED", started().getStringExtra("PARAM_DEEPLINK_SCREEN"))

        // User 7 on course 14 is offered a recharge instead, which opens the recharge screen
        // flagged for live.
        open(courseId = 14, user = 7)
        view(R.id.ll_live_stream_new).findViewById<TextView>(R.id.tv_go_live).performClick()
        val dialog = sheet()
        assertEquals(activity.getString(R.string.recharge_now), dialog.findViewById<Button>(R.id.btn_purchase)!!.text.toString())
        dialog.findViewById<Button>(R.id.btn_purchase)!!.performClick()
        val recharge = started()
        assertEquals(SmsRechargeActivity::class.java.name, recharge.component!!.className)
        assertTrue(recharge.getBooleanExtra("live", false))
    }
}
