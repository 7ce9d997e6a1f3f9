/*
 * Opens the student profile activity on its assignments tab for a chosen student and viewer type,
 * then drives the assignment list and its filter sheet through real views. Row 0 is a filter row;
 * clicking it opens a sheet whose test-type boxes, batch and course lists and date-range radios
 * shape the next load when Apply is pressed. reload lets a test wait for the list an action
 * causes, and shown reads every bound row's title so the expected order can be compared whole.
 */
package e.a.a.u.c.p0.assignment

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.student.profile.StudentProfileActivity
import app.utils.AppConstants
import backend.Backend
import co.shield.kyvjj.R
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppTest
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class StudentAssignmentFragmentTest : AppTest() {
    private lateinit var activity: StudentProfileActivity
    /**
     * This is the unfiltered list, filter row first; that row reads "Filter (applied)" once any
     * filter is active.
     */
    private val all = listOf("Filter", "Projectile motion worksheet", "Coulomb's law problems", "Lab report: friction", "Factorisation drill")

    /**
     * Each call builds a new activity, so a test can reopen with another student or viewer. The
     * wait ends once refreshing has stopped and there is either a row beyond the filter row or the
     * empty view.
     */
    private fun open(student: Int = 2, viewer: AppConstants.UserType = AppConstants.UserType.TUTOR) {
        signIn(1)
        component.dataManager().userType = viewer.value
        activity = Robolectric.buildActivity(StudentProfileActivity::class.java, Intent().putExtra("PARAM_TAB", "assignments")
            .putExtra("PARAM_USER_ID", student).putExtra("PARAM_USER_NAME", "Kiran Das")
            .putExtra("PARAM_FILTERS", "dateRange,testType,batchIdColl,courses")).setup().get()
        waitUntil { !swipe().isRefreshing && (list().adapter!!.itemCount > 1 || empty().visibility == View.VISIBLE) }
    }

    private fun swipe() = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    private fun list() = activity.findViewById<RecyclerView>(R.id.rv_assignment)
    private fun empty() = activity.findViewById<View>(R.id.empty_view)
    private fun emptyText() = activity.findViewById<TextView>(R.id.empty_view_text).text.toString()

    /**
     * Robolectric lays out nothing by itself, so the list is measured 480 wide and up to 4000 high
     * and laid out by hand to bind its view holders.
     */
    private fun layout(view: RecyclerView) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 480, 4000)
    }

    private fun row(position: Int): View {
        layout(list())
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Assignment rows carry tv_content_name and the filter row only tv_filter, hence the fallback.
     */
    private fun shown() = (0 until list().adapter!!.itemCount).map { position ->
        row(position).let { it.findViewById<TextView?>(R.id.tv_content_name) ?: it.findViewById(R.id.tv_filter) }.text.toString()
    }

    /** Does the action and waits for the list it makes the screen load. */
    private fun reload(action: () -> Unit) {
        var loaded = false
        // The observer is attached before action runs so a change notified during the action is
        // not missed; it stays registered afterwards.
        list().adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { loaded = true }
        })
        action()
        waitUntil { loaded }
    }

    private fun sheet(): Dialog {
        row(0).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.tick(recycler: Int, position: Int) {
        val rows = findViewById<RecyclerView>(recycler)
        // The sheet's lists fill asynchronously, so this waits until the wanted position exists.
        waitUntil { (rows.adapter?.itemCount ?: 0) > position }
        layout(rows)
        (rows.findViewHolderForAdapterPosition(position)!!.itemView as CheckBox).performClick()
    }

    private fun Dialog.applyFilters() = reload { findViewById<View>(R.id.btn_apply_payment_filter).performClick() }

    @Test
    fun theListShowsTheStudentsAssignments() {
        open()
        assertEquals(all, shown())
    }

    @Test
    fun theEmptyStateDependsOnTheViewerAndOnFilters() {
        // Student 4 has no assignments, so the text depends on the viewer. A tutor sees a sentence
        // naming the student, a parent and a student see fixed strings, and filters matching
        // nothing give the filters message.
        open(student = 4)
        assertEquals("Kiran Das has not been given any assignment yet", emptyText())
        open(student = 4, viewer = AppConstants.UserType.PARENT)
        assertEquals(activity.getString(R.string.your_ward_has_not_assigned_assignment), emptyText())
        open(student = 4, viewer = AppConstants.UserType.STUDENT)
        assertEquals(activity.getString(R.string.studentnotSubmittedAssignments), emptyText())
        open()
        sheet().apply { findViewById<CheckBox>(R.id.chk_offlinetest).performClick(); tick(R.id.rv_courses, 0) }.applyFilters()
        assertEquals(activity.getString(R.string.your_filters_returned_no_results), emptyText())
    }

    @Test
    fun applySendsTheSelectedFiltersAndClearAllThenApplyDropsThem() {
        // The seed's dates moved as if today were 2026-12-01, so the newest is 3 days old.
        val shift = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 1), LocalDate.now())
        // Every seeded date is shifted by the days between that day and today, so relative ranges
        // pick the same items on any run.
        Backend.seed.getAsJsonObject("assignments").getAsJsonArray("2").map { it.asJsonObject }.forEach { item ->
            item.addProperty("date", LocalDate.parse(item.get("date").asString).plusDays(shift).toString())
        }
        open()
        // Online type, the first batch and the radio_btn_zero range together leave just one
        // assignment.
        sheet().apply {
            findViewById<CheckBox>(R.id.chk_onlinetest).performClick()
            tick(R.id.rv_Batches, 0)
            findViewById<View>(R.id.radio_btn_zero).performClick()
        }.applyFilters()
        assertEquals(listOf("Filter (applied)", "Projectile motion worksheet"), shown())
        sheet().apply { findViewById<View>(R.id.tv_clear_all_button).performClick() }.applyFilters()
        assertEquals(all, shown())
        // A range picked after Clear All is applied, and only in this fragment.
        sheet().apply { findViewById<View>(R.id.tv_clear_all_button).performClick(); findViewById<View>(R.id.radio_btn_1_month).performClick() }.applyFilters()
        assertEquals(listOf("Filter (applied)", "Projectile motion worksheet", "Coulomb's law problems"), shown())
        // A new activity starts with its own filter state.
        open()
        assertFalse(sheet().findViewById<RadioButton>(R.id.radio_btn_1_month).isChecked)
    }

    @Test
    fun aCustomRangeSendsBothDates() {
        open()
        sheet().findViewById<View>(R.id.radio_btn_three).performClick()
        var picked: Dialog? = null
        // Each date needs a new DatePickerDialog. Waiting for one that differs from the last
        // picked and is showing keeps the start dialog from being answered twice. updateDate takes
        // zero-based months, hence m - 1.
        fun pick(date: String) {
            waitUntil { ShadowDialog.getLatestDialog().let { it is DatePickerDialog && it !== picked && it.isShowing } }
            picked = ShadowDialog.getLatestDialog()
            val (y, m, d) = date.split('-').map { it.toInt() }
            (picked as DatePickerDialog).apply { updateDate(y, m - 1, d); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        }
        pick("2026-10-01")
        // Only the end-date pick starts a load, so only it is wrapped in reload.
        reload { pick("2026-11-20") }
        assertEquals(listOf("Filter (applied)", "Coulomb's law problems", "Lab report: friction"), shown())
        // Batches picked before a custom range are sent with it.
        sheet().apply { tick(R.id.rv_Batches, 0) }.findViewById<View>(R.id.radio_btn_three).performClick()
        pick("2026-10-01")
        reload { pick("2026-11-20") }
        // The ticked batch narrows the same range to one assignment.
        assertEquals(listOf("Filter (applied)", "Lab report: friction"), shown())
    }

    @Test
    fun refreshRequestsTheUnfilteredList() {
        open()
        sheet().apply { tick(R.id.rv_courses, 0) }.applyFilters()
        assertEquals(listOf("Filter (applied)", "Coulomb's law problems"), shown())
        // The sheet opens again with the applied course ticked.
        val courses = sheet().findViewById<RecyclerView>(R.id.rv_courses).also { layout(it) }
        assertTrue((courses.findViewHolderForAdapterPosition(0)!!.itemView as CheckBox).isChecked)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_close).performClick()
        // The refresh listener is a private SwipeRefreshLayout field, so reflection reads
        // mListener and calls it as a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe()) as SwipeRefreshLayout.OnRefreshListener
        reload { listener.onRefresh() }
        assertEquals(all, shown())
        // The refresh dropped the course, so it is not sent with the next filter.
        sheet().apply { findViewById<CheckBox>(R.id.chk_offlinetest).performClick() }.applyFilters()
        assertEquals(listOf("Filter (applied)", "Lab report: friction"), shown())
    }

    @Test
    fun anAssignmentWithADeeplinkOpensIt() {
        open()
        // Row 1 has a deeplink and opens it in the web view; row 4 has none, so nothing starts.
        row(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(CMSWebviewActivity::class.java.name, opened.component!!.className)
        assertEquals("https://tests.valmera.example/a/901", opened.getStringExtra("PARAM_CMS_URL"))
        row(4).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
