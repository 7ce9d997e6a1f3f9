/*
 * Tests the performance list inside StudentProfileActivity and its filter bottom sheet. open()
 * signs in, sets the viewer's user type, builds the extras as AppStart parses them, and waits
 * until either a list or the empty view is shown. Row 0 is the filter row ("Filter", or "Filter
 * (applied)" once filters are sent); the rows after it are tests. reload() detects each new list
 * by a change of adapter instance. sheet() opens the sheet by clicking row 0, and tick() checks a
 * box in one of the sheet's lists.
 */
package app.ui.student.performance.filter

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.student.profile.StudentProfileActivity
import app.utils.AppConstants
import backend.Backend
import co.shield.kyvjj.R
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.AppStart
import testing.AppTest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PerformanceFragmentTest : AppTest() {
    private lateinit var activity: StudentProfileActivity

    /**
     * The filters string names the sheet sections to show. The wait reads as (not refreshing and
     * adapter set) or empty view visible, since && binds tighter than ||.
     */
    private fun open(student: Int = 2, viewer: AppConstants.UserType = AppConstants.UserType.TUTOR, filters: String = "dateRange,testType,batchIdColl") {
        signIn(1)
        component.dataManager().userType = viewer.value
        // The extras as ./start hands them on, one a line.
        val intent = Intent().also { AppStart.putExtras(it, "PARAM_USER_ID=$student\nPARAM_USER_NAME=Kiran Das\nPARAM_SUB_TAB_ID=1\nPARAM_SUB_TAB_NAME=Batch test\nPARAM_FILTERS=$filters") }
        activity = Robolectric.buildActivity(StudentProfileActivity::class.java, intent).setup().get()
        waitUntil { !swipe().isRefreshing && list().adapter != null || empty().visibility == View.VISIBLE }
    }

    private fun swipe() = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    private fun empty() = activity.findViewById<View>(R.id.empty_view)

    private fun layout(view: RecyclerView) {
        // Exactly 480 wide and up to 4000 tall, so every row gets a holder before it is looked up.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 480, 4000)
    }

    private fun row(position: Int): View {
        layout(list())
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The filter row's text, then the tests listed. */
    private fun shown() = (0 until list().adapter!!.itemCount).map { position ->
        row(position).let { it.findViewById<TextView?>(R.id.tv_test_name) ?: it.findViewById(R.id.tv_filter) }.text.toString()
    }

    /** Waits for the next list the screen receives. */
    private fun reload(action: () -> Unit): List<String> {
        // Compared by identity, so an equal-looking list still counts only once a new adapter is
        // set.
        val before = list().adapter
        action()
        waitUntil { list().adapter !== before }
        return shown()
    }

    private fun sheet(): Dialog {
        row(0).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.tick(recycler: Int, position: Int) {
        val rows = findViewById<RecyclerView>(recycler)
        // The sheet's lists fill asynchronously, so the test waits until the position exists, then
        // lays out so the holder can be found.
        waitUntil { (rows.adapter?.itemCount ?: 0) > position }
        layout(rows)
        (rows.findViewHolderForAdapterPosition(position)!!.itemView as CheckBox).performClick()
    }

    /**
     * Formats today minus the given days as yyyy-MM-dd.
     */
    private fun dateDaysAgo(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)

    @Test
    fun theListShowsTheStudentsTests() {
        open()
        assertEquals(listOf("Filter", "Essay: Energy", "Kinematics quiz", "Unit test: Motion", "Algebra practice"), shown())
    }

    @Test
    fun theEmptyStateDependsOnTheViewerAndOnFilters() {
        fun title() = empty().findViewById<TextView>(R.id.empty_title_text).text.toString()
        // Student 4 has no tests. A tutor sees a message with the student's name, while parents
        // and students each see their own string.
        open(student = 4)
        assertEquals("Kiran Das has not attempted any test yet", title())
        open(student = 4, viewer = AppConstants.UserType.PARENT)
        assertEquals(app.getString(R.string.your_ward_hasnt_attempted_any_test), title())
        open(student = 4, viewer = AppConstants.UserType.STUDENT)
        assertEquals(app.getString(R.string.student_title_performance_empty_state), title())
        open()
        // Offline tests combined with batch 1 match nothing, which selects the
        // no-results-for-filters message.
        sheet().apply { findViewById<CheckBox>(R.id.chk_offlinetest).performClick(); tick(R.id.rv_Batches, 1) }
        reload { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_apply_payment_filter).performClick() }
        assertEquals(app.getString(R.string.your_filters_returned_no_results_pull_down_refresh), title())
    }

    @Test
    fun theSheetShowsOnlyTheSectionsTheSubTabNames() {
        open(filters = "dateRange,testType")
        val sheet = sheet()
        // With only "dateRange,testType", the date and test-type sections show and the batch and
        // course sections are hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.ll_date, R.id.testTypeHolder, R.id.batches_layout, R.id.courses_layout).map { sheet.findViewById<View>(it).visibility })
        open(filters = "batchIdColl,courses")
        // Each sheet() call clicks the filter row again, so the sheet is reopened until its course
        // list has loaded.
        waitUntil { sheet().findViewById<RecyclerView>(R.id.rv_courses).adapter?.itemCount == 1 }
        // Two batches and one course: neither list has more to show.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.tv_view_more_less, R.id.tv_courses_view_more_less).map { ShadowDialog.getLatestDialog().findViewById<View>(it).visibility })
    }

    @Test
    fun applySendsTheTickedFiltersAndClearAllDropsThemOnlyWithApply() {
        // Student 2's seeded tests are dated 3, 43, 83 and 123 days ago by index. One month admits
        // only the 3-day-old test, and three months admit the first three.
        Backend.seed.getAsJsonObject("performance").getAsJsonArray("2").map { it.asJsonObject }.forEachIndexed { i, test -> test.addProperty("date", dateDaysAgo(3 + 40 * i)) }
        open()
        val sheet = sheet()
        sheet.findViewById<CheckBox>(R.id.chk_onlinetest).performClick()
        sheet.findViewById<View>(R.id.radio_btn_1_month).performClick()
        sheet.tick(R.id.rv_Batches, 0)
        assertEquals(listOf("Filter (applied)", "Kinematics quiz"), reload { sheet.findViewById<View>(R.id.btn_apply_payment_filter).performClick() })

        // A box ticked and closed without Apply is not applied.
        sheet().findViewById<CheckBox>(R.id.chk_offlinetest).performClick()
        // Closing without Apply discards the tick, so the reopened sheet shows offline unchecked.
        sheet.findViewById<View>(R.id.iv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, sheet().findViewById<CheckBox>(R.id.chk_offlinetest).isChecked)
        // Clear All followed by close does not apply, so the applied online box is still ticked.
        // Clear All followed by Apply gives five rows: the filter row plus all four tests.
        sheet().findViewById<View>(R.id.tv_clear_all_button).performClick()
        sheet.findViewById<View>(R.id.iv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, sheet().findViewById<CheckBox>(R.id.chk_onlinetest).isChecked)
        sheet.findViewById<View>(R.id.tv_clear_all_button).performClick()
        assertEquals(5, reload { sheet.findViewById<View>(R.id.btn_apply_payment_filter).performClick() }.size)
        // A range picked after Clear All is applied.
        sheet().findViewById<View>(R.id.tv_clear_all_button).performClick()
        // A range chosen after Clear All is still sent: three months keep the tests 3, 43 and 83
        // days old.
        sheet.findViewById<View>(R.id.radio_btn_3_months).performClick()
        assertEquals(listOf("Filter (applied)", "Kinematics quiz", "Unit test: Motion", "Algebra practice"),
            reload { sheet.findViewById<View>(R.id.btn_apply_payment_filter).performClick() })
    }

    @Test
    fun aCustomRangeSendsBothDates() {
        open()
        // The custom option opens a picker for each date. pick() waits for a showing
        // DatePickerDialog that differs from the previous one, sets the date with a zero-based
        // month (hence m - 1), and confirms it. The list reloads only after the second date.
        sheet().findViewById<View>(R.id.radio_btn_three).performClick()
        var picked: Dialog? = null
        fun pick(date: String) {
            waitUntil { ShadowDialog.getLatestDialog().let { it is DatePickerDialog && it !== picked && it.isShowing } }
            picked = ShadowDialog.getLatestDialog()
            val (y, m, d) = date.split('-').map { it.toInt() }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m - 1, d); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        }
        pick("2026-10-01")
        assertEquals(listOf("Filter (applied)", "Essay: Energy", "Kinematics quiz", "Unit test: Motion"), reload { pick("2026-11-15") })
        // Batches picked before a custom range are sent with it.
        sheet().apply { tick(R.id.rv_Batches, 1) }.findViewById<View>(R.id.radio_btn_three).performClick()
        pick("2026-09-01")
        assertEquals(listOf("Filter (applied)", "Algebra practice"), reload { pick("2026-11-15") })
    }

    @Test
    fun pullToRefreshRequestsTheUnfilteredList() {
        open()
        sheet().apply { findViewById<CheckBox>(R.id.chk_offlinetest).performClick() }
        reload { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_apply_payment_filter).performClick() }
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // invoked directly. The refresh drops the applied filter, and all four tests return.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe()) as SwipeRefreshLayout.OnRefreshListener
        assertEquals(listOf("Filter", "Essay: Energy", "Kinematics quiz", "Unit test: Motion", "Algebra practice"), reload { listener.onRefresh() })
    }

    @Test
    fun onlineAndSubjectiveTestsWithASolutionOpenItAndOfflineOnesDoNot() {
        open()
        // nextStartedActivity consumes each started intent, so the null after row 3 means that row
        // started nothing new. Rows 2 and 1 each open the CMS web view with their own solution
        // link.
        row(2).performClick()
        assertEquals("https://tests.valmera.example/s/801", shadowOf(activity).nextStartedActivity.also { assertEquals(CMSWebviewActivity::class.java.name, it.component!!.className) }.getStringExtra("PARAM_CMS_URL"))
        row(1).performClick()
        assertEquals("https://tests.valmera.example/s/804", shadowOf(activity).nextStartedActivity.getStringExtra("PARAM_CMS_URL"))
        row(3).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
