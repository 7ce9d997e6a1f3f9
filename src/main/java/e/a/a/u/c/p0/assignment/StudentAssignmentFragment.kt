/*
 * Shows a student's assignments in a list and lets the user narrow them with a bottom-sheet filter
 * by batches, courses, a date range and test type. onViewCreated attaches the presenter, turns the
 * tab's filter keys into filterMap, builds the sheet with only the sections named there, and then
 * requests assignments, batches and courses; the presenter answers through the AssignmentView
 * methods. Choices in the sheet live in the two FilterAdapters and in pendingTestTypes until Apply
 * copies them into batchIds, courseIds, selectedTimeRange, selectedTestTypes and the two date
 * strings, which fetchWithFilters sends. Each time the sheet opens, the applied values are pushed
 * back into the adapters; each time it closes, the radio group and check boxes return to them.
 * createFilterSheet has to run before any section setup, because every section looks up its views
 * in sheetView.
 */
package e.a.a.u.c.p0.assignment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.shield.kyvjj.R.id as ViewIds
import client.app.core.data.analytics.AnalyticsTracker
import client.app.core.ui.student.common.dialogs.DatePickerFragment
import client.app.core.ui.student.profile.base.BaseFragment
import app.utils.CallUtils
import app.utils.DateUtils
import app.utils.DeeplinkHandler
import app.ui.student.performance.filter.FilterAdapter
import co.valmera.app.data.model.studentprofile.Assignment.AssignmentModel
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.SubTabFilter
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.data.model.studentprofile.course.CourseModel
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.shield.client.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * Serves as the presenter's view and as the listener of the assignment list adapter; the presenter
 * is bound to it in injectDependencies.
 */
class StudentAssignmentFragment : BaseFragment(), AssignmentView,
    AssignmentAdapter.AssignmentListener {

    /**
     * Stays unset until injectDependencies runs, so any fetch before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: AssignmentPresenter<AssignmentView>

    /**
     * Sent as the second argument of the batch request in fetchBatches.
     */
    private val batchCategory = 2
    /**
     * Sent as the second argument of the course request in fetchCourses.
     */
    private val courseCategory = 3
    /**
     * Applied batch ids: sent by fetchWithFilters and loaded back into batchAdapter each time the
     * sheet opens.
     */
    private val batchIds = HashSet<Int>()
    /**
     * Applied course ids, used the same way as batchIds but with courseAdapter.
     */
    private val courseIds = HashSet<Int>()
    /**
     * Formatted with dateFormat. A preset range sets only startDate, a custom range sets both, and
     * no range leaves both null.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    /**
     * Created in onViewCreated and then changed in place by the range handler and the two date
     * pickers.
     */
    private var startCalendar: Calendar? = null
    private var endCalendar: Calendar? = null
    /**
     * The pattern comes from a string resource, and Locale.ENGLISH keeps the output from following
     * the device locale.
     */
    private var dateFormat: SimpleDateFormat? = null

    /**
     * Stays true until the first failed fetch; onRefresh shows the empty state only after that has
     * happened.
     */
    private var firstLoad = true
    /**
     * Test types ticked in the open sheet: 1 for online, 2 for offline. Being a set, a repeated
     * add has no effect.
     */
    private val pendingTestTypes = HashSet<Int>()
    /**
     * Test types from the last Apply, which fetchWithFilters sends.
     */
    private val selectedTestTypes = HashSet<Int>()

    /**
     * Keys are "Date", "Test", "Batches" and "Course", each stored with the value 1; only whether
     * a key is present matters.
     */
    private var filterMap: HashMap<String, Int>? = null
    /**
     * Views inside the sheet. They stay null until createFilterSheet binds them.
     */
    private var testTypeLayout: LinearLayout? = null
    private var offlineTestCheck: CheckBox? = null
    private var onlineTestCheck: CheckBox? = null
    private var dateLayout: LinearLayout? = null
    private var timeRangeGroup: RadioGroup? = null
    private var batchesCountView: TextView? = null
    private var batchesRecycler: RecyclerView? = null
    private var batchesViewMore: TextView? = null
    private var coursesCountView: TextView? = null
    private var coursesRecycler: RecyclerView? = null
    private var coursesViewMore: TextView? = null
    private var clearAllButton: Button? = null
    private var applyButton: Button? = null
    private var headingView: TextView? = null
    private var closeIcon: ImageView? = null
    /**
     * lateinit, so showFilterSheet or closeFilterSheet before createFilterSheet would throw.
     */
    private lateinit var filterBottomSheet: BottomSheetDialog
    private var sheetView: View? = null

    /**
     * Set by Clear All so that the next Apply wipes the applied state before it reads the sheet;
     * clearFilterState sets it back to false.
     */
    private var clearOnApply = false

    // checked id of the time range group, or the view id of a custom range
    private var selectedTimeRange = 0

    // true while every batch is selected
    private var allBatchesSelected = false
    // true while every course is selected
    private var allCoursesSelected = false
    /**
     * Set to true on each Apply and read by isFilterChanged.
     */
    private var filterChanged = false


    private val selectedCourses = HashSet<Int>()
    /**
     * Copy of the batch ticks taken when a custom range starts; onEndDatePicked applies it after
     * both dates are picked.
     */
    private val selectedBatches = HashSet<Int>()

    // What the batches and courses sections do each time the sheet opens.
    private var batchesShownListener: DialogInterface.OnShowListener? = null
    private var coursesShownListener: DialogInterface.OnShowListener? = null

    /**
     * Created in onViewCreated before setupFilters, so the sections can attach them to their
     * lists. They hold the selection inside the sheet.
     */
    private var batchAdapter: FilterAdapter? = null
    private var courseAdapter: FilterAdapter? = null
    private var assignmentAdapter: AssignmentAdapter? = null


    /**
     * inject must run first, because the presenter is lateinit until then; onAttach then links it
     * to this view.
     */
    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_student_assignment, container, false)
    }

    /**
     * The adapters and filterMap are created and filled before setupFilters, since the sheet
     * sections read both.
     */
    override fun onViewCreated(view: View) {
        injectDependencies()
        // With no tab nothing else is set up; later code relies on getTab()!! and would throw.
        if (getTab() == null) return
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
        refreshLayout.setOnRefreshListener {
            onRefresh()
        }

        batchAdapter = FilterAdapter()
        courseAdapter = FilterAdapter()
        filterMap = HashMap()

        // Each matching filter key adds its section name to filterMap.
        if (getTab()?.filters != null) {
            enableFilterTypes(getTab()!!.filters!!)
        }

        // A tab without filters turns off the list's filter indicator.
        if (getTab()?.filters == null) {
            updateFilterState(false)
        }

        // Must follow the filterMap fill, because setupFilters decides from that map which
        // sections to wire.
        setupFilters()

        // Only the range and picker handlers read these, and the range handler's first call (from
        // check(0) in setupDateFilter) hits no branch, so creating them after setupFilters is
        // enough.
        startCalendar = Calendar.getInstance()
        endCalendar = Calendar.getInstance()
        dateFormat = SimpleDateFormat(getString(R.string.date_format), Locale.ENGLISH)
        // The lambda is how the list opens the filter sheet; setListener connects the adapter to
        // this fragment's AssignmentListener methods.
        assignmentAdapter = AssignmentAdapter { showFilterSheet() }
        assignmentAdapter?.setListener(this)
        requireView().findViewById<RecyclerView>(ViewIds.rv_assignment).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ViewIds.rv_assignment).adapter = assignmentAdapter
        // Loads only when the page is visible and not yet marked loaded; fetchAssignments marks it
        // right after sending the request.
        if (isVisibleToUser && !isDataLoaded())
            fetchAssignments()
        updateFilterState(false)
        // Batches and courses are requested on every view creation, whether or not the tab offers
        // those filters.
        fetchBatches()
        fetchCourses()
    }

    /**
     * requireView throws if the view is already gone, unlike hideRefreshing.
     */
    override fun showRefreshing() {
        val refreshLayout =
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
        if (!refreshLayout.isRefreshing)
            refreshLayout.isRefreshing = true
    }

    /**
     * Makes the list visible and hides the empty view, then gives the rows to the adapter.
     */
    @SuppressLint("SetTextI18n")
    override fun showAssignments(batches: ArrayList<AssignmentModel>) {
        updateEmptyState(true)
        assignmentAdapter?.addAssignments(batches)
    }

    /**
     * Sends -1 as the user id when there is no metadata. The page is marked loaded as soon as the
     * request goes out, not when it succeeds.
     */
    override fun fetchAssignments() {
        val data: MetaData? = getMetaData()
        presenter.getAssignments(data?.userId ?: -1, getTab()!!.tabCategory)
        setDataLoaded(true)

    }

    /**
     * An assignment without a deeplink does nothing.
     */
    override fun openDeeplink(assignmentModel: AssignmentModel) {
        val deeplinkData = assignmentModel.deeplink ?: return
        DeeplinkHandler.openDeeplink(requireContext(), deeplinkData)
    }

    /**
     * Uses view? so that a callback arriving after the view is destroyed does nothing.
     */
    override fun hideRefreshing() {
        val refreshLayout: SwipeRefreshLayout? =
            view?.findViewById(ViewIds.swipe_refresh_layout)
        if (refreshLayout != null && refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = false
        }
    }

    /**
     * Clears firstLoad so later refreshes may show the empty state, then shows that state and
     * removes the rows.
     */
    override fun onFetchFailed() {
        firstLoad = false
        updateEmptyState(false)
        assignmentAdapter?.clearAssignments()
    }

    /**
     * Asks for the unfiltered list, then clears both the sheet controls and the applied filters,
     * so a pull-to-refresh drops every filter.
     */
    private fun onRefresh() {
        val data: MetaData? = getMetaData()
        presenter.getAssignments(data?.userId ?: -1, getTab()!!.tabCategory)
        resetFilters()
        clearFilterState()
        // refreshRequested is in the companion object, so one value is shared by every instance of
        // this fragment.
        refreshRequested = true
        updateFilterState(false)
        // Before any fetch has failed, a refresh keeps the current list on screen instead of the
        // empty view.
        if (!firstLoad) {
            updateEmptyState(false)
        }
    }

    /**
     * Builds a new dialog with the sheet layout inflated with no parent (the dialog supplies one)
     * and binds the sheet's controls. context!! throws if the fragment is detached.
     */
    fun createFilterSheet() {
        val sheetContent = layoutInflater
            .inflate(R.layout.layout_bottom_sheet_assignment_filters, null)

        sheetView = sheetContent
        filterBottomSheet = BottomSheetDialog(context!!)

        dateLayout = sheetView?.findViewById(R.id.ll_date)
        timeRangeGroup = sheetView?.findViewById(R.id.rg_time_group)
        closeIcon = sheetView?.findViewById(R.id.iv_close)
        headingView = sheetView?.findViewById(R.id.tv_heading)
        batchesCountView = sheetView?.findViewById(R.id.tv_batches_count)
        coursesCountView = sheetView?.findViewById(R.id.tv_Courses_count)
        applyButton = sheetView?.findViewById(R.id.btn_apply_payment_filter)
        clearAllButton = sheetView?.findViewById(R.id.tv_clear_all_button)
        testTypeLayout = sheetView?.findViewById(R.id.testTypeHolder)
        offlineTestCheck = sheetView?.findViewById(R.id.chk_offlinetest)
        onlineTestCheck = sheetView?.findViewById(R.id.chk_onlinetest)

        // A dialog keeps one show listener, so this one also runs the sections' listeners.
        filterBottomSheet.setOnShowListener { dialog ->
            expandFilterSheet(dialog)
            // Courses run before batches; only the batches listener also re-checks the time range.
            coursesShownListener?.onShow(dialog)
            batchesShownListener?.onShow(dialog)
        }

        // Change listeners keep pendingTestTypes in step with the check boxes.
        setupTestTypeListeners()

        clearAllButton?.setOnClickListener { onClearAllClicked() }
        closeIcon?.setOnClickListener { closeFilterSheet() }
        applyButton?.setOnClickListener { applyFilters() }

        // Runs on every dismissal, including Apply, Close, a swipe, Back and the custom-date path,
        // and restores the applied selections.
        filterBottomSheet.setOnDismissListener { dialog ->
            onFilterSheetDismissed(dialog)
        }

        // The content is set last, after all the controls are bound and wired.
        filterBottomSheet.setContentView(sheetView!!)
    }

    /**
     * Each preset sets startCalendar to now minus N days and formats that as startDate with
     * endDate null, so only a start is sent. Example: for radio_btn_one on day 100 of the year,
     * the start is day 93; day 20 minus 30 rolls back into the previous year. Any other id, such
     * as -1 from clearCheck, 0, or the custom button, leaves the dates as they are.
     */
    private fun onTimeRangeChanged(radioGroup: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.radio_btn_one -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -7)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_two -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -14)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_1_month -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -30)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            R.id.radio_btn_3_months -> {
                startCalendar?.timeInMillis = System.currentTimeMillis()
                startCalendar?.add(Calendar.DAY_OF_YEAR, -90)
                endCalendar?.timeInMillis = System.currentTimeMillis()
                startDate = dateFormat?.format(startCalendar?.time)
                endDate = null
            }

            // This choice clears both dates, so the request has no date bounds.
            R.id.radio_btn_zero -> {
                startDate = null
                endDate = null
            }
        }
    }

    /**
     * 1 stands for online in both pending and applied test types and in restoreTestTypeChecks.
     */
    private fun onOnlineTestCheckedChange(button: CompoundButton, checked: Boolean) {
        if (checked) {
            pendingTestTypes.add(1)
        } else {
            pendingTestTypes.remove(1)
        }
    }

    /**
     * 2 stands for offline, matching captureTestTypes and restoreTestTypeChecks.
     */
    private fun onOfflineTestCheckedChange(button: CompoundButton, checked: Boolean) {
        if (checked) {
            pendingTestTypes.add(2)
        } else {
            pendingTestTypes.remove(2)
        }
    }

    /**
     * A click arrives after the box has toggled, so isChecked is already the new state; the change
     * listener has added the same value, and the set ignores the repeat.
     */
    private fun onOfflineTestClicked(view: View) {
        if (offlineTestCheck!!.isChecked) {
            pendingTestTypes.add(2)
        } else {
            pendingTestTypes.remove(2)
        }
    }

    private fun onOnlineTestClicked(view: View) {
        if (onlineTestCheck!!.isChecked) {
            pendingTestTypes.add(1)
        } else {
            pendingTestTypes.remove(1)
        }
    }

    /**
     * Copies the current batch ticks before dismissing, because the dismiss and the next show
     * reset the adapter to the applied batchIds. Courses and test types are not captured here, so
     * the custom fetch keeps their applied values.
     */
    private fun onCustomDateClicked(view: View) {
        selectedBatches.clear()
        batchAdapter?.getSelectedIds()?.let { selectedBatches.addAll(it) }
        showStartDatePicker(view.id)
        filterBottomSheet.dismiss()
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    fun setupBatchesSection() {
        sheetView?.findViewById<LinearLayout>(R.id.batches_layout)!!.visibility = View.VISIBLE
        val selectAllBtn = sheetView?.findViewById<TextView>(R.id.tv_select_all)

        selectAllBtn?.setOnClickListener { onBatchesSelectAllClicked(selectAllBtn) }

        // Keeps allBatchesSelected and the button label in step when the user ticks or unticks
        // items one at a time, and updates the count text.
        batchAdapter?.setSelectionListener(object : FilterAdapter.SelectionListener {
            override fun onAllSelected(newSelection: Boolean) {
                allBatchesSelected = newSelection
                if (newSelection) {
                    selectAllBtn?.text = getString(R.string.unselect_all)
                } else {
                    selectAllBtn?.text = getString(R.string.select_all)
                }
            }

            override fun onSelectedCountChanged(selection: Int) {
                batchesCountView?.text = DateUtils.getBatchesCountText(requireContext(), selection)
            }
        })

        batchesRecycler = sheetView?.findViewById(R.id.rv_Batches)
        // Nested scrolling is off so the list inside the sheet does not scroll on its own.
        batchesRecycler?.isNestedScrollingEnabled = false
        batchesRecycler?.adapter = batchAdapter

        batchesViewMore = sheetView?.findViewById<TextView>(R.id.tv_view_more_less)!!
        batchesViewMore?.setOnClickListener { onBatchesViewMoreClicked() }

        // Kept in a field and run by the dialog's single show listener from createFilterSheet.
        batchesShownListener = DialogInterface.OnShowListener { dialog ->
            onBatchesSheetShown(selectAllBtn, dialog)
        }

        closeIcon?.setOnClickListener { closeFilterSheet() }
    }

    /**
     * The flag and label change at once, while the adapter change is posted to the current
     * thread's looper and runs after this click handler returns.
     */
    private fun onBatchesSelectAllClicked(selectAllBtn: TextView) {
        if (allBatchesSelected) {
            Handler().post { unselectAllBatches() }
            selectAllBtn.text = getString(R.string.select_all)
            allBatchesSelected = false
        } else {
            Handler().post { selectAllBatches() }
            selectAllBtn.text = getString(R.string.deselect_all)
            allBatchesSelected = true
        }
    }

    /**
     * Works the same way as the batches toggle, using courseAdapter and allCoursesSelected.
     */
    private fun onCoursesSelectAllClicked(selectAllBtn: TextView?, view: View) {
        if (allCoursesSelected) {
            Handler().post { unselectAllCourses() }
            selectAllBtn?.text = getString(R.string.select_all)
            allCoursesSelected = false
        } else {
            Handler().post { selectAllCourses() }
            selectAllBtn?.text = getString(R.string.deselect_all)
            allCoursesSelected = true
        }
    }

    private fun unselectAllCourses() {
        courseAdapter?.unselectAll()
    }

    private fun selectAllCourses() {
        courseAdapter?.selectAll()
    }

    /**
     * The label decides the new text, and the adapter toggles either way; the two stay in step
     * because every show collapses the adapter and resets the label to view_more.
     */
    private fun onBatchesViewMoreClicked() {
        if (batchesViewMore!!.text.toString() == getString(R.string.view_more)) {
            batchesViewMore?.text = getString(R.string.view_less)
        } else {
            batchesViewMore?.text = getString(R.string.view_more)
        }
        batchAdapter?.toggleViewMore()
    }

    /**
     * Replaces the adapter's selection with the applied batchIds, so ticks left from a sheet
     * closed without Apply are dropped, collapses the list and shows the applied count.
     */
    private fun onBatchesSheetShown(selectAllBtn: TextView?, dialog: DialogInterface) {
        if (allBatchesSelected) {
            selectAllBtn?.text = getString(R.string.deselect_all)
        } else {
            selectAllBtn?.text = getString(R.string.select_all)
        }

        // The selection is cleared first so that setSelectedIds starts from nothing.
        batchAdapter?.clearSelection()
        batchAdapter?.setSelectedIds(batchIds)

        // isExpanded()!! throws if batchAdapter is null.
        if (batchAdapter?.isExpanded()!!) {
            batchAdapter?.toggleViewMore()
        }

        try {
            // Errors from check are logged and the rest of the show still runs.
            timeRangeGroup?.check(selectedTimeRange)
        } catch (e: Exception) {
            CallUtils.logException(e)
        }

        batchesViewMore?.text = getString(R.string.view_more)
        batchesCountView?.text = DateUtils.getBatchesCountText(requireContext(), batchIds.size)
    }

    private fun unselectAllBatches() {
        batchAdapter?.unselectAll()
    }

    private fun selectAllBatches() {
        batchAdapter?.selectAll()
    }

    /**
     * Counts only the applied state, not the dates. Example: no batches, range 0 or -1, no courses
     * and no test types gives false; a checked preset has a positive resource id and gives true.
     * Each call also updates the list's filter indicator.
     */
    fun hasActiveFilters(): Boolean {
        if (batchIds.size <= 0 && selectedTimeRange <= 0 && courseIds.size <= 0 && selectedTestTypes.size <= 0) {
            updateFilterState(false)
            return false
        }
        updateFilterState(true)
        return true
    }

    private fun closeFilterSheet() {
        filterBottomSheet.dismiss()
    }

    /**
     * Sends -1 as the user id when there is no metadata.
     */
    private fun fetchBatches() {
        val data: MetaData? = getMetaData()
        // batchCategory is passed as the type of this first request.
        presenter.fetchBatches(data?.userId ?: -1, batchCategory)
    }

    private fun fetchCourses() {
        val data: MetaData? = getMetaData()
        // courseCategory is passed as the type of this second request.
        presenter.fetchCourses(data?.userId ?: -1, courseCategory)
    }

    /**
     * Turns the sheet's controls into the applied state and fetches with it.
     */
    private fun applyFilters() {
        if (clearOnApply) {
            clearFilterState()
            // The dates went with the rest, so the checked range sets them again.
            onTimeRangeChanged(timeRangeGroup!!, timeRangeGroup!!.checkedRadioButtonId)
        }
        // Rebuilds pending from the boxes themselves, because the dismiss path can leave pending
        // out of step with them.
        captureTestTypes()
        selectedTestTypes.clear()
        selectedTestTypes.addAll(pendingTestTypes)
        filterChanged = true
        // Becomes -1 when no radio button is checked, which hasActiveFilters counts as no range.
        selectedTimeRange = timeRangeGroup!!.checkedRadioButtonId
        batchIds.clear()
        batchAdapter?.getSelectedIds()?.let { batchIds.addAll(it) }
        courseIds.clear()
        courseAdapter?.getSelectedIds()?.let { courseIds.addAll(it) }
        // Called here for its indicator update; clearDatesIfEmpty runs it again.
        hasActiveFilters()
        // Also sends the filtered request.
        clearDatesIfEmpty()
        // Must come after selectedTestTypes and selectedTimeRange are set: dismissing runs
        // onFilterSheetDismissed, which rechecks the radio group and rebuilds the check boxes from
        // these applied values.
        closeFilterSheet()
    }

    /**
     * Brings the radio group back to the applied range; when that changes the checked button, the
     * group listener runs onTimeRangeChanged again and a preset recomputes its start from the
     * current time.
     */
    private fun onFilterSheetDismissed(dialog: DialogInterface) {
        try {
            timeRangeGroup?.check(selectedTimeRange)
        } catch (e: Exception) {
            CallUtils.logException(e)
        }
        // setChecked fires the change listener only when the state actually changes, so pending
        // may lack a type whose box was already ticked; applyFilters rebuilds it with
        // captureTestTypes for this reason.
        pendingTestTypes.clear()
        isFilterChanged()
        restoreTestTypeChecks()
    }

    /**
     * Drops both dates when nothing is applied and always sends the filtered request. A custom
     * range counts as applied because selectedTimeRange holds the custom button's id.
     */
    fun clearDatesIfEmpty() {
        if (!hasActiveFilters()) {
            endDate = null
            startDate = null
        }
        fetchWithFilters()
    }

    /**
     * Finds the sheet container that Material's BottomSheetDialog places in its layout and expands
     * it fully. The cast holds because this is only registered on filterBottomSheet.
     */
    private fun expandFilterSheet(dialog: DialogInterface) {
        val bottomSheet =
            (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    @SuppressLint("SetTextI18n")
    fun updateEmptyState(show: Boolean) {
        if (show) {
            requireView().findViewById<RecyclerView>(ViewIds.rv_assignment).visibility = View.VISIBLE
            requireView().findViewById<View>(ViewIds.empty_view).visibility = View.GONE
        } else {
            requireView().findViewById<View>(ViewIds.empty_view).visibility = View.VISIBLE

            // Each hasActiveFilters call here also resets the list's filter indicator.
            if (hasActiveFilters()) {
                requireView().findViewById<RecyclerView>(ViewIds.rv_assignment).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(ViewIds.rv_assignment).visibility = View.GONE
            }

            if (!hasActiveFilters()) {
                requireView().findViewById<ImageView>(ViewIds.imageView).setImageDrawable(CallUtils.getDrawable(R.drawable.empty_state_drawable, getContext()))
                if (presenter.isTutorLoggedIn()) {
                    val emptyView = requireView().findViewById<TextView>(ViewIds.empty_view_text)
                    emptyView.text = getMetaData()?.name + getString(R.string.has_not_sumitted_any_assignment)
                    emptyView.text = getMetaData()?.name + getString(R.string.has_not_assigned_assignment)
                } else if (presenter.isParentLoggedIn()) {
                    requireView().findViewById<TextView>(ViewIds.empty_view_text).text = getString(R.string.your_ward_has_not_assigned_assignment)
                } else {
                    val emptyView = requireView().findViewById<TextView>(ViewIds.empty_view_text)
                    emptyView.text = getString(R.string.studentnotSubmittedAssignment)
                    emptyView.text = getString(R.string.studentnotSubmittedAssignments)
                }
            } else {
                // With filters applied, the message and image report that the filters found
                // nothing.
                requireView().findViewById<TextView>(ViewIds.empty_view_text).text = getString(R.string.your_filters_returned_no_results)
                requireView().findViewById<ImageView>(ViewIds.imageView).setImageDrawable(CallUtils.getDrawable(R.drawable.filtered_empty_state, getContext()))
            }
        }
    }

    /**
     * Sends one ACTION property with the user id, or -1 when there is no metadata.
     */
    private fun trackFilterEvent(text: String) {
        val data: MetaData? = getMetaData()

        val properties: HashMap<String, Any> = HashMap()
        properties["ACTION"] = text
        AnalyticsTracker.trackEvent(requireContext(), properties, data?.userId ?: -1)
    }

    /**
     * Registered in createFilterSheet, so they exist even when the tab has no test-type section.
     */
    private fun setupTestTypeListeners() {
        onlineTestCheck?.setOnCheckedChangeListener { button, checked ->
            onOnlineTestCheckedChange(button, checked)
        }

        offlineTestCheck?.setOnCheckedChangeListener { button, checked ->
            onOfflineTestCheckedChange(button, checked)
        }
    }

    /**
     * Resets only the controls in the sheet. Applied values are wiped on the next Apply; closing
     * without Apply brings back the applied selections through the show and dismiss listeners.
     */
    private fun onClearAllClicked() {
        clearOnApply = true
        resetFilters()
    }

    @SuppressLint("SetTextI18n")
    fun setupCoursesSection() {
        sheetView?.findViewById<LinearLayout>(R.id.courses_layout)!!.visibility = View.VISIBLE

        val selectAllBtn = sheetView?.findViewById<TextView>(R.id.tv_courses_select_all)
        selectAllBtn?.setOnClickListener { onCoursesSelectAllClicked(selectAllBtn, it) }

        courseAdapter?.setSelectionListener(object : FilterAdapter.SelectionListener {
            override fun onAllSelected(newSelection: Boolean) {
                allCoursesSelected = newSelection
                if (newSelection) {
                    selectAllBtn?.text = getString(R.string.unselect_all)
                } else {
                    selectAllBtn?.text = getString(R.string.select_all)
                }
            }

            override fun onSelectedCountChanged(selection: Int) {
                coursesCountView?.text = DateUtils.getCoursesCountText(requireContext(), selection)
            }
        })

        coursesRecycler = sheetView?.findViewById(R.id.rv_courses)
        coursesRecycler?.isNestedScrollingEnabled = false
        coursesRecycler?.adapter = courseAdapter

        coursesViewMore = sheetView?.findViewById<TextView>(R.id.tv_courses_view_more_less)!!
        coursesViewMore?.setOnClickListener { onCoursesViewMoreClicked() }

        coursesShownListener = DialogInterface.OnShowListener { dialog ->
            onCoursesSheetShown(selectAllBtn, dialog)
        }
    }

    /**
     * Label and adapter toggle together; onCoursesSheetShown realigns them on each show.
     */
    private fun onCoursesViewMoreClicked() {
        if (coursesViewMore?.text.toString() == getString(R.string.view_more)) {
            coursesViewMore?.text = getString(R.string.view_less)
        } else {
            coursesViewMore?.text = getString(R.string.view_more)
        }
        courseAdapter?.toggleViewMore()
    }

    /**
     * Loads the applied courseIds into the adapter, collapses it and shows the applied count,
     * dropping any ticks that were never applied.
     */
    private fun onCoursesSheetShown(selectAllBtn: TextView?, dialog: DialogInterface) {
        if (allCoursesSelected) {
            selectAllBtn?.text = getString(R.string.deselect_all)
        } else {
            selectAllBtn?.text = getString(R.string.select_all)
        }

        courseAdapter?.clearSelection()
        courseAdapter?.setSelectedIds(courseIds)

        if (courseAdapter?.isExpanded()!!) {
            courseAdapter?.toggleViewMore()
        }

        coursesViewMore?.text = getString(R.string.view_more)
        coursesCountView?.text = DateUtils.getCoursesCountText(requireContext(), courseIds.size)
    }

    /**
     * Sets only year, month and day, so the time of day from the calendar's earlier value remains,
     * then opens the end picker.
     */
    private fun onStartDatePicked(viewId: Int, year: Int, month: Int, day: Int) {
        startCalendar?.set(Calendar.YEAR, year)
        startCalendar?.set(Calendar.MONTH, month)
        startCalendar?.set(Calendar.DAY_OF_MONTH, day)

        showEndDatePicker(viewId)
    }

    /**
     * Opens on today's date and allows any day from epoch 0 up to now. fragmentManager!! throws if
     * the fragment is detached.
     */
    private fun showStartDatePicker(viewId: Int) {
        val datePicker = DatePickerFragment()
        datePicker.setTitle(getString(R.string.start_date))
        val c = Calendar.getInstance()
        datePicker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        datePicker.setMinDate(0L)
        datePicker.setMaxDate(System.currentTimeMillis())
        datePicker.setOnDateSetListener { year, month, day ->
            onStartDatePicked(viewId, year, month, day)
        }
        datePicker.show(fragmentManager!!, DatePickerFragment.TAG)
    }

    /**
     * Reads the boxes directly. Example: both ticked gives {1, 2}. The !! throws if the boxes were
     * never bound.
     */
    fun captureTestTypes() {
        pendingTestTypes.clear()
        if (onlineTestCheck?.isChecked!!) pendingTestTypes.add(1)
        if (offlineTestCheck?.isChecked!!) pendingTestTypes.add(2)
    }

    /**
     * Applies the applied types to the boxes; each actual change fires the change listeners, which
     * update pending.
     */
    fun restoreTestTypeChecks() {
        onlineTestCheck?.isChecked = selectedTestTypes.contains(1)
        offlineTestCheck?.isChecked = selectedTestTypes.contains(2)
    }

    /**
     * Completes a custom range: both dates are set, and courses and test types keep their applied
     * values.
     */
    private fun onEndDatePicked(viewId: Int, year: Int, month: Int, day: Int) {
        endCalendar?.set(Calendar.YEAR, year)
        endCalendar?.set(Calendar.MONTH, month)
        endCalendar?.set(Calendar.DAY_OF_MONTH, day)

        // A custom range sends both dates, unlike the presets, with the batches picked before it.
        startDate = dateFormat?.format(startCalendar?.time)
        endDate = dateFormat?.format(endCalendar?.time)
        batchIds.clear()
        batchIds.addAll(selectedBatches)
        // Storing the custom button's id lets the dismiss and show re-check it and makes
        // hasActiveFilters count it.
        selectedTimeRange = viewId

        // Sets the indicator directly rather than through hasActiveFilters.
        updateFilterState(true)
        fetchWithFilters()
    }

    /**
     * The minimum is the chosen start, so the end cannot come before it; the maximum is now.
     * startCalendar!! throws if the calendars were never created.
     */
    fun showEndDatePicker(viewId: Int) {
        val datePicker = DatePickerFragment()
        datePicker.setTitle(getString(R.string.end_date))
        val now = Calendar.getInstance()
        datePicker.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        datePicker.setMinDate(startCalendar!!.timeInMillis)
        datePicker.setMaxDate(System.currentTimeMillis())
        datePicker.setOnDateSetListener { year, month, day ->
            onEndDatePicked(viewId, year, month, day)
        }
        datePicker.show(fragmentManager!!, DatePickerFragment.TAG)
    }

    /**
     * Tells the list adapter whether a filter is applied.
     */
    fun updateFilterState(active: Boolean) {
        assignmentAdapter?.setFilterApplied(active)
    }

    /**
     * The view-more link shows only above five items: six batches show it, five hide it. name!!
     * throws on a batch without a name.
     */
    override fun showBatches(batches: ArrayList<BatchProgressModel>) {

        batchesViewMore?.visibility = if (batches.size > 5) View.VISIBLE else View.GONE
        batchesViewMore?.text = getString(R.string.view_more)

        val batchItems = ArrayList<MyBottomSheetDTO>(batches.size)
        for (eachBatch in batches) {
            val item = MyBottomSheetDTO(eachBatch.name!!, null, eachBatch.batchId)
            batchItems.add(item)
        }
        batchAdapter?.setItems((batchItems))

        // Runs each time batches arrive for a tab that offers a batch filter, re-registering the
        // section's listeners and its show listener.
        if (filterMap!!.containsKey("Batches")) setupBatchesSection()
    }

    /**
     * Same rule as batches: more than five courses shows view-more. name!! throws on a course
     * without a name.
     */
    override fun showCourses(list: ArrayList<CourseModel>) {
        coursesViewMore?.visibility = if (list.size > 5) View.VISIBLE else View.GONE
        coursesViewMore?.text = getString(R.string.view_more)

        val courseItems = ArrayList<MyBottomSheetDTO>(list.size)
        for (eachCourse in list) {
            val item = MyBottomSheetDTO(eachCourse.name!!, null, eachCourse.id)
            courseItems.add(item)
        }
        courseAdapter?.setItems((courseItems))
    }

    /**
     * Makes the list visible before giving it the rows, as showAssignments does.
     */
    override fun showAssignmentList(batches: ArrayList<AssignmentModel>) {
        updateEmptyState(true)
        assignmentAdapter?.addAssignments(batches)
    }



    @SuppressLint("SetTextI18n")
    fun setupDateFilter() {
        dateLayout?.visibility = View.VISIBLE
        timeRangeGroup?.setOnCheckedChangeListener { group, checkedId ->
            onTimeRangeChanged(
                group,
                checkedId
            )
        }

        val oneWeekBtn = sheetView?.findViewById<RadioButton>(R.id.radio_btn_one)
        val twoWeekBtn = sheetView?.findViewById<RadioButton>(R.id.radio_btn_two)
        val customBtn = sheetView?.findViewById<RadioButton>(R.id.radio_btn_three)
        val oneMonthBtn = sheetView?.findViewById<RadioButton>(R.id.radio_btn_1_month)
        val threeMonthBtn = sheetView?.findViewById<RadioButton>(R.id.radio_btn_3_months)

        headingView?.text = getString(R.string.filter)
        oneWeekBtn?.text = getString(R.string.last_7_days)
        twoWeekBtn?.text = getString(R.string.last_14_days)
        oneMonthBtn?.text = getString(R.string.last_1_month)
        threeMonthBtn?.text = getString(R.string.last_3_months)
        customBtn?.text = getString(R.string.custom_date)
        customBtn?.setOnClickListener { onCustomDateClicked(it) }

        try {
            // On first setup this checks id 0, which reaches no branch of onTimeRangeChanged.
            timeRangeGroup?.check(selectedTimeRange)
        } catch (e: Exception) {
            CallUtils.logException(e)
        }
    }

    /**
     * Click listeners fill the pending set, as the change listeners from createFilterSheet do;
     * only Apply changes the applied set.
     */
    fun setupTestTypeFilter() {
        testTypeLayout?.visibility = View.VISIBLE
        offlineTestCheck?.setOnClickListener { onOfflineTestClicked(it) }
        onlineTestCheck?.setOnClickListener { onOnlineTestClicked(it) }
    }

    /**
     * The sheet is built first; only sections whose key is in filterMap are wired, so with an
     * empty map the sheet has only close, clear all and apply.
     */
    fun setupFilters() {
        createFilterSheet()

        if (filterMap!!.containsKey("Course")) setupCoursesSection()
        if (filterMap!!.containsKey("Date")) setupDateFilter()
        if (filterMap!!.containsKey("Batches")) setupBatchesSection()
        if (filterMap!!.containsKey("Test")) setupTestTypeFilter()
    }

    /**
     * Keys are matched by substring, so a key that contains "dateRange" adds "Date". A null key
     * throws at the !!. An empty list leaves the map empty and turns the indicator off.
     */
    private fun enableFilterTypes(subTabFilters: ArrayList<SubTabFilter>) {
        if (subTabFilters.isEmpty()) {
            updateFilterState(false)
        } else {
            for (item in subTabFilters) {
                if (item.key?.contains("dateRange")!!) filterMap?.put("Date", 1)
                if (item.key?.contains("testType")!!) filterMap?.put("Test", 1)
                if (item.key?.contains("batchIdColl")!!) filterMap?.put("Batches", 1)
                if (item.key?.contains("courses")!!) filterMap?.put("Course", 1)
            }
        }
    }

    /**
     * Logs the event, then shows the dialog, which fires its show listener.
     */
    fun showFilterSheet() {
        trackFilterEvent("ProfileAssignmentFilterClick")
        filterBottomSheet.show()
    }

    /**
     * Clears only the applied state and dates; the adapters, check boxes and pendingTestTypes are
     * left as they are.
     */
    fun clearFilterState() {
        selectedCourses.clear()
        batchIds.clear()
        courseIds.clear()
        selectedTestTypes.clear()
        selectedTimeRange = 0
        clearOnApply = false
        startDate = null
        endDate = null
    }

    /**
     * Clears only the sheet's controls. Unticking the boxes fires their change listeners, which
     * remove the types from pending; clearCheck reports -1, which leaves the dates unchanged.
     */
    fun resetFilters() {
        batchAdapter?.clearSelection()
        courseAdapter?.clearSelection()
        offlineTestCheck?.isChecked = false
        offlineTestCheck?.isSelected = false
        onlineTestCheck?.isChecked = false
        onlineTestCheck?.isSelected = false
        try {
            timeRangeGroup?.clearCheck()
        } catch (e: Exception) {
            CallUtils.logException(e)
        }
    }

    /**
     * filterChanged is set by applyFilters and never reset here, so this stays true after the
     * first Apply.
     */
    fun isFilterChanged(): Boolean {
        return filterChanged
    }

    /**
     * Sends the applied sets and dates with the user id, or -1 when there is no metadata, and the
     * tab category; getTab()!! throws when there is no tab.
     */
    private fun fetchWithFilters() {
        val data: MetaData? = getMetaData()
        presenter.getFilteredAssignments(
            data?.userId ?: -1, getTab()!!.tabCategory,
            batchIds,
            courseIds,
            startDate,
            endDate,
            selectedTestTypes
        )
    }

    /**
     * newInstance stores the metadata, which may be null, and the tab in the arguments under the
     * keys BaseFragment gives.
     */
    companion object {
        var refreshRequested = false

        fun newInstance(metaData: MetaData?, passedTab: Tab): StudentAssignmentFragment {
            val args = Bundle()
            args.putParcelable(BaseFragment.getMetaDataKey(), metaData)
            args.putParcelable(BaseFragment.getTabKey(), passedTab)

            val fragment = StudentAssignmentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
