/*
 * Shows a student's test performance list and a bottom-sheet filter over batches, courses, date
 * range and test type, with a presenter doing the loading. onCreateView injects and attaches the
 * presenter, and setUp asks for the unfiltered list, reads the sub-tab's filter keys into
 * filterTypes and builds the sheet, turning on only the sections named there. Results come back
 * through the view callbacks: onPerformanceLoaded rebuilds the list adapter, and onCoursesLoaded
 * and onBatchesLoaded fill the sheet's adapters and wire their sections, batches by way of
 * prepareBatchItems and onBatchItemsLoaded. Choices made in the sheet stay pending in the
 * adapters, the check boxes and pendingTestTypes until Apply copies them into the applied sets,
 * selectedDateRange and selectedTestTypes and requests a filtered list. Each opening of the sheet
 * reloads its controls from that applied state, and each dismissal restores the date and test-type
 * controls, so changes left unapplied are dropped.
 */
package app.ui.student.performance.filter

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.valmera.app.data.model.student.dashboard.StudentBatchTest
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.SubTabFilter
import co.valmera.app.data.model.studentprofile.SubTabs
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.data.model.studentprofile.course.CourseModel
import co.valmera.app.data.model.studentprofile.performance.PerformanceResponseModel
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity

import co.shield.kyvjj.R

import co.shield.kyvjj.R.id as ViewIds
import client.app.core.data.analytics.AnalyticsTracker
import app.ui.common.utils.StringUtils
import client.app.core.ui.student.common.dialogs.DatePickerFragment
import client.app.core.ui.student.profile.base.BaseFragment
import app.utils.AppConstants
import app.utils.CallUtils
import app.utils.DateUtils

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import javax.inject.Inject

/**
 * Implements PerformanceView, so the presenter hands every result back through the overriding
 * callbacks below rather than through return values.
 */
class PerformanceFragment : BaseFragment(), PerformanceView {

    /**
     * Filled by initPresenter during onCreateView, so it is usable by the time setUp and every
     * presenter callback run.
     */
    @Inject
    lateinit var presenter: PerformancePresenter<PerformanceView>

    /**
     * Set to true by requestInitialPerformance and onRefresh, and to false by fetchPerformance.
     * onPerformanceLoaded and both sheet show listeners read it to tell an unfiltered result from
     * a filtered one.
     */
    private var isUnfiltered: Boolean = false
    /**
     * Only the keys matter ("Date", "Test", "Batches", "Course"), and parseFilters always stores
     * 1. It is created in setUp, and setupFilters and onBatchItemsLoaded dereference it with !!,
     * so they need setUp to have run first.
     */
    private var filterTypes: HashMap<String, Int>? = null
    /**
     * Built by setupFilterSheet, so openFilterSheet and every dismiss call need setupFilters to
     * have run already.
     */
    lateinit var filterBottomSheet: BottomSheetDialog
    private var batchesCountView: TextView? = null
    private var coursesCountView: TextView? = null
    private var batchesViewMoreButton: TextView? = null
    private var coursesViewMoreButton: TextView? = null
    private var batchesRecycler: RecyclerView? = null
    private var coursesRecycler: RecyclerView? = null
    /**
     * These adapters hold the in-sheet selection; the ids a request actually uses are copied out
     * into appliedBatchIds and appliedCourseIds on Apply.
     */
    private var batchesAdapter: FilterAdapter? = null
    private var coursesAdapter: FilterAdapter? = null
    /**
     * The batches select-all button's flag; allCoursesSelected is the courses one's.
     */
    private var allBatchesSelected: Boolean = false
    private var allCoursesSelected: Boolean = false
    /**
     * A new instance replaces this one on every load, so setFilterActive does nothing until the
     * first list has arrived.
     */
    private var performanceAdapter: PerformanceAdapter? = null

    private var filterView: View? = null
    /**
     * Reused by both the preset ranges and the custom pickers; each preset overwrites them with
     * the current time before moving back.
     */
    private var startCalendar: Calendar? = null
    private var endCalendar: Calendar? = null
    /**
     * Pattern from a string resource; Locale.ENGLISH keeps the formatted dates out of the device
     * locale.
     */
    private var dateFormat: SimpleDateFormat? = null

    private var dateRadioGroup: RadioGroup? = null
    /**
     * Sent as text with each filtered request. Preset ranges set only startDate and leave endDate
     * null, while a custom range sets both.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    private var clearAllButton: Button? = null
    private var applyButton: Button? = null
    private var closeButton: ImageView? = null
    private var headingView: TextView? = null
    private var testTypeLayout: LinearLayout? = null
    private var dateLayout: LinearLayout? = null
    private var offlineTestCheck: CheckBox? = null
    private var onlineTestCheck: CheckBox? = null
    private var practiceTestCheck: CheckBox? = null
    private var subjectiveTestCheck: CheckBox? = null

    /**
     * The presenter is injected and attached before the view is returned, so it is already in
     * place when setUp runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_student_performance_child, container, false)
        initPresenter()
        return view
    }

    /**
     * Fields are created before the first request, and parseFilters runs before setupFilters,
     * because setupFilters decides which sections to turn on from filterTypes.
     */
    override fun setUp(view: View) {
        // Pulling the list down goes to onRefresh, which drops all filtering.
        this.view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
                .setOnRefreshListener { onRefresh() }
        filterTypes = HashMap()
        coursesAdapter = FilterAdapter()
        batchesAdapter = FilterAdapter()
        startCalendar = Calendar.getInstance()
        endCalendar = Calendar.getInstance()
        dateFormat = SimpleDateFormat(getString(R.string.date_format), Locale.ENGLISH)
        requestInitialPerformance()
        subTab?.filters?.let { parseFilters(it) }
        if(subTab?.filters == null) setFilterActive(false)
        setupFilters()
    }

    /**
     * Clears the sheet's controls and the adapter's filter flag and then reloads without filters.
     * The applied sets keep their values, and while isUnfiltered stays true the show listeners
     * clear the controls again whenever the sheet opens.
     */
    private fun onRefresh() {
        isUnfiltered = true
        resetFilters()
        setFilterActive(false)
        requestInitialPerformance()
    }

    /**
     * Uses view!!, so it throws if the view is gone, whereas hideRefreshing below uses safe calls
     * and does nothing in that case.
     */
    override fun showRefreshing() {
        val swipeRefresh = view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
        if (!swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = true
    }

    override fun hideRefreshing() {
        val swipeRefresh = view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout)
        if (swipeRefresh?.isRefreshing == true) swipeRefresh.isRefreshing = false
    }

    /**
     * Passes the ids as nullable values, unlike fetchPerformance, which demands all three.
     */
    private fun requestInitialPerformance() {
        isUnfiltered = true
        presenter.loadPerformance(metaData?.userId, tab?.tabCategory, subTab?.id)
    }

    private fun fetchPerformance() {
        isUnfiltered = false
        // A filtered request needs userId, tabCategory and subTab id, and a missing one throws
        // here. Clearing isUnfiltered marks later results as filtered, so onPerformanceLoaded
        // refreshes the filter flag and the sheet keeps its ticks when opened.
        presenter.loadFilteredPerformance(metaData?.userId!!, tab?.tabCategory!!, subTab?.id!!, appliedBatchIds, appliedCourseIds, startDate, endDate, selectedTestTypes)
    }

    /**
     * The text depends on hasActiveFilters, which also pushes the filter flag to the list adapter
     * as a side effect.
     */
    @SuppressLint("SetTextI18n")
    override fun showEmptyState() {
        view?.findViewById<View>(ViewIds.empty_view)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.visibility = View.VISIBLE
        // With no applied filters the message depends on the viewer's role; otherwise it points
        // the user at pull-to-refresh, which onRefresh turns into an unfiltered reload.
        if (!hasActiveFilters()) {
            view!!.findViewById<View>(ViewIds.empty_view).findViewById<ImageView>(R.id.empty_imageView)
                    .setImageDrawable(CallUtils.getDrawable(R.drawable.empty_performance_tab, context))
            // Branches are checked in order, so when isTutor and isParent are both true the tutor
            // text wins.
            when {
                presenter.isTutor() -> {
                    val text = metaData?.name + getString(R.string.has_not_attempted_any_test_yet)
                    view!!.findViewById<View>(ViewIds.empty_view).findViewById<TextView>(R.id.empty_title_text).text = text
                }
                presenter.isParent() -> {
                    view!!.findViewById<View>(ViewIds.empty_view).findViewById<TextView>(R.id.empty_title_text).text = getString(R.string.your_ward_hasnt_attempted_any_test)
                }
                else -> {
                    view!!.findViewById<View>(ViewIds.empty_view).findViewById<TextView>(R.id.empty_title_text).setText(R.string.student_title_performance_empty_state)
                }
            }
            view!!.findViewById<View>(ViewIds.empty_view).findViewById<TextView>(R.id.empty_subtitle_text).setText(R.string.student_subtitle_performance_empty_state)
        } else {
            view!!.findViewById<View>(ViewIds.empty_view).findViewById<TextView>(R.id.empty_title_text).text = getString(R.string.your_filters_returned_no_results_pull_down_refresh)
            view!!.findViewById<View>(ViewIds.empty_view).findViewById<TextView>(R.id.empty_subtitle_text).text = ""
            view!!.findViewById<View>(ViewIds.empty_view).findViewById<ImageView>(R.id.empty_imageView)
                    .setImageDrawable(CallUtils.getDrawable(R.drawable.filtered_empty_state, context))
        }
    }

    /**
     * Builds a fresh adapter for every response. The third argument is true only when the sub-tab
     * id is 2, and the adapter's callback opens the filter sheet.
     */
    override fun onPerformanceLoaded(performanceResponseModel: PerformanceResponseModel) {
        showPerformanceList()
        performanceAdapter = PerformanceAdapter(context, performanceResponseModel.data.performanceData, subTab != null && subTab?.id == 2) {
            openFilterSheet(it)
        }
        performanceAdapter?.setPerformanceListener(object : PerformanceAdapter.PerformanceListener {})
        performanceAdapter?.setTestClickListener(object : PerformanceAdapter.TestClickListener {
            override fun onTestClick(test: StudentBatchTest?) {
                // With a null test all three flags are false, so a click does nothing.
                val isOffline = test?.testType == AppConstants.TestType.Offline.value
                val isOnline = test?.testType == AppConstants.TestType.Online.value
                val isSubjective = test?.testType == AppConstants.TestType.Subjective.value

                // Only online and subjective tests have a solution page to open
                if (!isOffline && (isOnline || isSubjective) && StringUtils.isNotNullOrEmpty(test?.solutionUrl)) {
                    val intent = Intent(requireContext(), CMSWebviewActivity::class.java)
                    // The solution URL goes to the webview activity under this extra key.
                    intent.putExtra("PARAM_CMS_URL", test?.solutionUrl)
                    startActivity(intent)
                }
            }
        })

        // The layout manager and adapter are both set on every load, so a filtered result fully
        // replaces the previous list.
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = performanceAdapter

        // The result is ignored; the call is made for its side effect of setting the filter flag
        // on the newly built adapter.
        if (!isUnfiltered) hasActiveFilters()

        // For an empty list the adapter is cleared and the empty state shown, and that state makes
        // the empty view visible again after showPerformanceList hid it.
        if (performanceResponseModel.data.performanceData.size <= 0) {
            performanceAdapter?.clearItems()
            showEmptyState()
        }
    }

    private fun showPerformanceList() {
        view?.findViewById<View>(ViewIds.empty_view)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.visibility = View.VISIBLE
    }

    /**
     * The sheet is built first because every section setup looks up its views in filterView.
     * Batches and courses only start a fetch here; their sections are wired when the presenter's
     * callbacks arrive.
     */
    private fun setupFilters() {
        setupFilterSheet()
        if (filterTypes?.containsKey("Course")!!)
            loadCoursesFilter()
        if (filterTypes?.containsKey("Date")!!)
            setupDateFilter()
        if (filterTypes?.containsKey("Batches")!!)
            loadBatchesFilter()
        if (filterTypes?.containsKey("Test")!!)
            setupTestTypeFilters()
    }

    /**
     * Click and checked-change listeners both update pendingTestTypes. Since it is a set, a tick
     * that fires both adds the same code once, so the result is the same whichever runs first.
     */
    private fun setupTestTypeFilters() {
        testTypeLayout?.visibility = View.VISIBLE
        offlineTestCheck?.setOnClickListener(View.OnClickListener { onOfflineTestClicked(it) })
        onlineTestCheck?.setOnClickListener(View.OnClickListener { onOnlineTestClicked(it) })
        practiceTestCheck?.setOnClickListener(View.OnClickListener { onPracticeTestClicked(it) })
        subjectiveTestCheck?.let { subjective ->
            subjective.setOnClickListener(View.OnClickListener { onSubjectiveTestClicked(subjective, it) })
        }
    }


    @SuppressLint("SetTextI18n")
    private fun setupDateFilter() {
        dateLayout?.visibility = View.VISIBLE
        // Each preset sets startCalendar to now minus a fixed number of days and formats it into
        // startDate. Taking 7 days from 5 January gives 29 December of the year before, because
        // Calendar.add carries into the year. The custom button (radio_btn_three) has no branch,
        // so its dates come only from the pickers. RadioGroup.clearCheck reports -1, which also
        // matches no branch, so clearing the group leaves startDate and endDate as they were.
        dateRadioGroup?.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.radio_btn_zero -> {
                    startDate = null
                    endDate = null
                }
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
            }
        }
        // Button labels are set here in code rather than from the layout.
        val radioButtonOne = filterView?.findViewById<RadioButton>(R.id.radio_btn_one)
        val radioButtonTwo = filterView?.findViewById<RadioButton>(R.id.radio_btn_two)
        val radioButtonThree = filterView?.findViewById<RadioButton>(R.id.radio_btn_three)
        val radioButtonOneMonth = filterView?.findViewById<RadioButton>(R.id.radio_btn_1_month)
        val radioButtonThreeMonths = filterView?.findViewById<RadioButton>(R.id.radio_btn_3_months)
        headingView?.text = getString(R.string.filter)
        radioButtonOne?.text = getString(R.string.last_7_days)
        radioButtonTwo?.text = getString(R.string.last_14_days)
        radioButtonOneMonth?.text = getString(R.string.last_1_month)
        radioButtonThreeMonths?.text = getString(R.string.last_3_months)
        radioButtonThree?.text = getString(R.string.custom_date)
        radioButtonThree?.setOnClickListener(View.OnClickListener { onCustomDateClick(it) })
        // Shows the applied range on first setup; a failing check is logged and does not stop the
        // rest of setup.
        try {
            dateRadioGroup?.check(selectedDateRange)
        } catch (e: Exception) {
            CallUtils.logException(e)
        }
    }

    /**
     * Runs from onBatchItemsLoaded once the batch items are in the adapter, and again on every
     * later batch load, each time replacing the listeners below.
     */
    @SuppressLint("SetTextI18n", "InflateParams")
    private fun setupBatchesFilter() {
        filterView?.findViewById<LinearLayout>(R.id.batches_layout)!!.visibility = View.VISIBLE
        val selectAllButton = filterView?.findViewById<TextView>(R.id.tv_select_all)
        val llHolder = filterView?.findViewById<LinearLayout>(R.id.ll_batches_filter)
        selectAllButton?.setOnClickListener { if (allBatchesSelected) {
            // Posting defers the adapter change until this click handler has returned. allBatchesSelected
            // and the button text are therefore set before any onAllSelected callback from the
            // adapter can change them again.
            Handler().post(Runnable { unselectAllBatches() })
            selectAllButton?.text = getString(R.string.select_all)
            allBatchesSelected = false
        } else {
            Handler().post(Runnable { selectAllBatches() })
            selectAllButton?.text = getString(R.string.unselect_all)
            allBatchesSelected = true
        } }
        // Keeps allBatchesSelected, the select-all text and the count label in step with the
        // adapter as single rows are ticked.
        batchesAdapter?.setSelectionListener(object : FilterAdapter.SelectionListener {
            override fun onAllSelected(all: Boolean) {
                allBatchesSelected = all
                if (all) {
                    selectAllButton?.text = getString(R.string.unselect_all)
                } else {
                    selectAllButton?.text = getString(R.string.select_all)
                }
            }

            override fun onSelectedCountChanged(count: Int) {
                batchesCountView?.setText(DateUtils.getBatchesCountText(requireContext(), count))
            }
        })
        batchesRecycler = filterView?.findViewById<RecyclerView>(R.id.rv_Batches)
        batchesRecycler?.setNestedScrollingEnabled(false)
        batchesRecycler?.setAdapter(batchesAdapter)
        // The label doubles as the expanded state: "view more" means the list is collapsed, and
        // each click flips the label and the adapter together.
        batchesViewMoreButton = filterView?.findViewById<TextView>(R.id.tv_view_more_less)!!
        batchesViewMoreButton!!.setOnClickListener {
            if (batchesViewMoreButton!!.text.toString() == getString(R.string.view_more))
                batchesViewMoreButton?.text = getString(R.string.view_less)
            else batchesViewMoreButton?.text = getString(R.string.view_more)
            batchesAdapter?.toggleViewMore()
        }
        // Runs every time the sheet opens. It drops ticks left from an earlier opening that were
        // never applied, selects appliedBatchIds again, collapses the list and shows the applied
        // count; with applied ids {4, 9} the label shows the text for 2.
        batchesShownListener = DialogInterface.OnShowListener {
            clearOnApply = false
            batchesAdapter?.clearSelection()
            appliedBatchIds.let { batchesAdapter?.setSelectedIds(it) }
            batchesAdapter?.setSelectionListener(object : FilterAdapter.SelectionListener {
                override fun onAllSelected(all: Boolean) {
                    allBatchesSelected = all
                    if (all) {
                        selectAllButton?.text = getString(R.string.unselect_all)
                    } else {
                        selectAllButton?.text = getString(R.string.select_all)
                    }
                }

                override fun onSelectedCountChanged(count: Int) {
                    batchesCountView?.setText(DateUtils.getBatchesCountText(requireContext(), count))
                }
            })
            if (allBatchesSelected) {
                selectAllButton?.text = getString(R.string.unselect_all)
            } else {
                selectAllButton?.text = getString(R.string.select_all)
            }
            // Collapsing here keeps the list state matched to the "view more" label set a few
            // lines below.
            if(batchesAdapter?.isExpanded()!!) {
                batchesAdapter?.toggleViewMore()
            }
            try {
                dateRadioGroup?.check(selectedDateRange)
            } catch (e: Exception) {
                CallUtils.logException(e)
            }
            batchesViewMoreButton?.text = getString(R.string.view_more)
            batchesCountView?.text = DateUtils.getBatchesCountText(requireContext(), appliedBatchIds.size)
            // isUnfiltered stays true from an unfiltered load or a refresh until the next filtered
            // fetch. Opening the sheet in that window shows every control cleared.
            if (isUnfiltered) resetFilters()
        }
        // Replaces the close listener set in setupFilterSheet; both only dismiss the sheet, which
        // then runs onFilterDismiss.
        closeButton?.setOnClickListener(View.OnClickListener { onFilterCloseClickFromSheet(it) })
    }

    /**
     * Throws if metaData or its userId is null; the answer arrives in onBatchesLoaded.
     */
    private fun loadBatchesFilter() {
        presenter.fetchBatches(metaData?.userId!!, batchCategory)
    }

    /**
     * Works like setupBatchesFilter for courses, but its show listener does not register the
     * selection listener again and does not re-check the date range.
     */
    @SuppressLint("SetTextI18n")
    private fun setupCoursesFilter() {
        filterView?.findViewById<LinearLayout>(R.id.courses_layout)!!.visibility = View.VISIBLE
        val selectAllButton = filterView?.findViewById<TextView>(R.id.tv_courses_select_all)
        selectAllButton?.setOnClickListener { if (allCoursesSelected) {
            Handler().post(Runnable { unselectAllCourses() })
            selectAllButton?.text = getString(R.string.select_all)
            allCoursesSelected = false
        } else {
            Handler().post(Runnable { selectAllCourses() })
            selectAllButton?.text = getString(R.string.unselect_all)
            allCoursesSelected = true
        } }
        coursesAdapter?.setSelectionListener(object : FilterAdapter.SelectionListener {
            override fun onAllSelected(all: Boolean) {
                allCoursesSelected = all
                if (all) {
                    selectAllButton?.text = getString(R.string.unselect_all)
                } else {
                    selectAllButton?.text = getString(R.string.select_all)
                }
            }

            override fun onSelectedCountChanged(count: Int) {
                coursesCountView?.setText(DateUtils.getCoursesCountText(requireContext(), count))
            }
        })
        coursesRecycler = filterView?.findViewById<RecyclerView>(R.id.rv_courses)
        coursesRecycler?.setNestedScrollingEnabled(false)
        coursesRecycler?.setAdapter(coursesAdapter)
        coursesViewMoreButton =
            filterView?.findViewById<TextView>(R.id.tv_courses_view_more_less)!!
        coursesViewMoreButton!!.setOnClickListener {
            if (coursesViewMoreButton?.text.toString() == getString(R.string.view_more))
                coursesViewMoreButton?.text = getString(R.string.view_less)
            else coursesViewMoreButton?.text = getString(R.string.view_more)
            coursesAdapter?.toggleViewMore()
        }
        // On each opening this puts back the applied course ids, resets the select-all text from
        // allCoursesSelected and collapses the list, as the batches listener does.
        coursesShownListener = DialogInterface.OnShowListener {
            clearOnApply = false
            coursesAdapter?.clearSelection()
            appliedCourseIds.let { coursesAdapter?.setSelectedIds(it) }
            if (allCoursesSelected) {
                selectAllButton?.text = getString(R.string.unselect_all)
            } else {
                selectAllButton?.text = getString(R.string.select_all)
            }
            if(coursesAdapter?.isExpanded()!!) {
                coursesAdapter?.toggleViewMore()
            }
            coursesViewMoreButton?.text = getString(R.string.view_more)
            coursesCountView?.text = DateUtils.getCoursesCountText(requireContext(), appliedCourseIds.size)
            if (isUnfiltered) resetFilters()
        }
    }

    /**
     * Throws if metaData or its userId is null; the answer arrives in onCoursesLoaded.
     */
    private fun loadCoursesFilter() {
        presenter.fetchCourses(metaData?.userId!!, courseCategory)
    }

    /**
     * Posted from the select-all button so that the flag and label are set before the adapter
     * reports back.
     */
    private fun selectAllCourses() {
        coursesAdapter?.selectAll()
    }

    private fun unselectAllCourses() {
        coursesAdapter?.unselectAll()
    }

    private fun selectAllBatches() {
        batchesAdapter?.selectAll()
    }

    private fun unselectAllBatches() {
        batchesAdapter?.unselectAll()
    }

    /**
     * Six or more courses show the view-more button, so 6 shows it and 5 hides it.
     */
    override fun onCoursesLoaded(coursesData: ArrayList<CourseModel>) {
        // Finds the courses' view-more button first.
        setupCoursesFilter()
        coursesViewMoreButton?.visibility = if (coursesData.size > 5) View.VISIBLE else View.GONE
        coursesViewMoreButton?.text = getString(R.string.view_more)
        // Each course becomes a sheet row holding its name and id; a null name throws here.
        val courseFilterModels = coursesData.map {
            MyBottomSheetDTO(it.name!!, null, it.id)
        }
        coursesAdapter?.setItems(courseFilterModels)
    }

    /**
     * The view-more button is looked up directly because setupBatchesFilter, which also sets it,
     * runs only later in onBatchItemsLoaded. The presenter turns the batches into sheet rows and
     * returns them there.
     */
    override fun onBatchesLoaded(batches: ArrayList<BatchProgressModel>) {
        batchesViewMoreButton = filterView?.findViewById(R.id.tv_view_more_less)
        batchesViewMoreButton?.visibility = if (batches.size > 5) View.VISIBLE else View.GONE
        batchesViewMoreButton?.text = getString(R.string.view_more)
        presenter.prepareBatchItems(batches)
    }

    /**
     * Items are set before the section is wired, so the show listener can select applied ids among
     * rows that already exist.
     */
    override fun onBatchItemsLoaded(items: List<MyBottomSheetDTO>) {
        batchesAdapter?.setItems(items)
        if (filterTypes?.containsKey("Batches")!!)
            setupBatchesFilter()
    }

    /**
     * Creates the dialog and binds every sheet view once. The test-type checked-change listeners
     * are attached here even when the Test section stays hidden.
     */
    private fun setupFilterSheet() {
        filterBottomSheet = BottomSheetDialog(context!!)
        filterView = layoutInflater.inflate(R.layout.layout_bottom_sheet_assignment_filters, null)
        dateLayout = filterView?.findViewById(R.id.ll_date)
        dateRadioGroup = filterView?.findViewById(R.id.rg_time_group)
        closeButton = filterView?.findViewById(R.id.iv_close)
        headingView = filterView?.findViewById(R.id.tv_heading)
        batchesCountView = filterView?.findViewById(R.id.tv_batches_count)
        coursesCountView = filterView?.findViewById(R.id.tv_Courses_count)
        applyButton = filterView?.findViewById(R.id.btn_apply_payment_filter)
        clearAllButton = filterView?.findViewById(R.id.tv_clear_all_button)
        testTypeLayout = filterView?.findViewById(R.id.testTypeHolder)
        offlineTestCheck = filterView?.findViewById(R.id.chk_offlinetest)
        onlineTestCheck = filterView?.findViewById(R.id.chk_onlinetest)
        practiceTestCheck = filterView?.findViewById(R.id.chk_practiceTest)
        subjectiveTestCheck = filterView?.findViewById(R.id.chk_subjectiveTest)
        setupTestTypeCheckListeners()
        clearAllButton?.setOnClickListener(View.OnClickListener { onFilterClearClick(it) })
        closeButton?.setOnClickListener(View.OnClickListener { onFilterDismissClick(it) })
        applyButton?.setOnClickListener(View.OnClickListener { onFilterApplyClick(it) })
        // A dialog keeps one show listener, so this one runs both sections' listeners.
        filterBottomSheet.setOnShowListener { batchesShownListener?.onShow(it); coursesShownListener?.onShow(it) }
        // Runs for every way the sheet closes (Apply, Clear All followed by close, the close
        // button, back or outside touch), putting the date and test-type controls back to the
        // applied state.
        filterBottomSheet.setOnDismissListener(DialogInterface.OnDismissListener { onFilterDismiss(it) })
        filterBottomSheet.setOnCancelListener(DialogInterface.OnCancelListener {})
        filterBottomSheet.setContentView(filterView!!)
    }

    private fun onFilterDismissClick(v: View) {
        filterBottomSheet.dismiss()
    }

    private fun onFilterCloseClickFromSheet(v: View) {
        filterBottomSheet.dismiss()
    }

    /**
     * The analytics event depends on the sub-tab name; a null name is not equal to "Batch test",
     * so it logs the course event.
     */
    private fun onFilterApplyClick(v: View) {
        if (subTab?.name.equals("Batch test")) {
            logFilterEvent("ProfilePerformanceBatchFilterApply")
        } else {
            logFilterEvent("ProfilePerformanceCourseFilterApply")
        }
        if (clearOnApply) {
            clearFilters()
            // The dates the date listener set after Clear All went too; checking the range again
            // sets them anew.
            dateRadioGroup?.run { val checked = checkedRadioButtonId; clearCheck(); check(checked) }
        }
        // Reads the boxes again instead of trusting pendingTestTypes, which can still hold codes
        // left from before the last dismissal.
        collectTestTypes()
        selectedTestTypes.clear()
        for (type in pendingTestTypes) {
            selectedTestTypes.add(type)
        }
        // checkedRadioButtonId is -1 when no range is checked, and hasActiveFilters counts only
        // values above 0 as a range, so -1 and 0 both mean none.
        selectedDateRange = dateRadioGroup?.checkedRadioButtonId!!
        appliedBatchIds.clear()
        // Applied ids are rebuilt from the adapters, so an empty selection applies no batch or
        // course filter.
        batchesAdapter?.getSelectedIds()?.let { appliedBatchIds.addAll(it) }
        appliedCourseIds.clear()
        coursesAdapter?.getSelectedIds()?.let { appliedCourseIds.addAll(it) }
        hasActiveFilters()
        applyFilterChanges()
        // Dismissing last lets onFilterDismiss restore the controls from the values just applied.
        filterBottomSheet.dismiss()
    }

    /**
     * Only clears the controls and marks clearOnApply; the applied filters stay until Apply, so
     * closing the sheet instead keeps them, and the next opening brings them back.
     */
    private fun onFilterClearClick(v: View) {
        if (subTab?.name.equals("Batch test")) {
            logFilterEvent("ProfilePerformanceBatchFilterClear")
        } else {
            logFilterEvent("ProfilePerformanceCourseFilterClear")
        }
        clearOnApply = true
        resetFilters()
    }

    /**
     * Wipes applied batches, test types and dates before Apply rebuilds them; appliedCourseIds is
     * filled again from coursesAdapter right after, in onFilterApplyClick.
     */
    private fun clearFilters() {
        selectedCourseIds.clear()
        appliedBatchIds.clear()
        selectedTestTypes.clear()
        selectedDateRange = 0
        startDate = null
        endDate = null
    }

    /**
     * Touches only the widgets and adapters, not the applied sets. Unchecking the boxes fires
     * their checked-change listeners, which take the codes out of pendingTestTypes.
     */
    private fun resetFilters() {
        batchesAdapter?.clearSelection()
        coursesAdapter?.clearSelection()
        onlineTestCheck?.isChecked = false
        onlineTestCheck?.isSelected = false
        offlineTestCheck?.isChecked = false
        offlineTestCheck?.isSelected = false
        practiceTestCheck?.isChecked = false
        practiceTestCheck?.isSelected = false
        subjectiveTestCheck?.isChecked = false
        subjectiveTestCheck?.isSelected = false
        // Reset date range selection
        try {
            dateRadioGroup?.clearCheck()
        } catch (e: Exception) {
            CallUtils.logException(e)
        }

    }

    /**
     * Derives the answer from the applied state alone and pushes it to the list adapter. With only
     * a preset range applied, selectedDateRange holds that button's id, which is above 0, so the
     * result is true.
     */
    private fun hasActiveFilters(): Boolean {
        return when {
            (appliedBatchIds.size > 0 || appliedCourseIds.size > 0 || selectedDateRange > 0 || selectedTestTypes.size > 0) -> {
                setFilterActive(true)
                true
            }
            else -> {
                setFilterActive(false)
                false
            }
        }

    }

    /**
     * Opens at today, allows any day from the epoch up to now, and on confirmation goes on to the
     * end-date picker.
     */
    private fun showStartDatePicker(viewId: Int) {
        val fragmentDatePicker = DatePickerFragment()
        fragmentDatePicker.setTitle(getString(R.string.start_date))
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        fragmentDatePicker.setDate(year, month, day)
        fragmentDatePicker.setMinDate(0L)
        fragmentDatePicker.setMaxDate(System.currentTimeMillis())
        fragmentDatePicker.setOnDateSetListener { year, month, dayOfMonth ->
            onStartDateSet(viewId, year, month, dayOfMonth)
        }
        fragmentDatePicker.show(fragmentManager!!, DatePickerFragment.TAG)
    }

    /**
     * Opens at the chosen start and uses it as the minimum, so the end can never come before the
     * start, and the maximum is now.
     */
    private fun showEndDatePicker(viewId: Int) {
        val fragmentDatePicker = DatePickerFragment()
        fragmentDatePicker.setTitle("End Date")
        val year = startCalendar!!.get(Calendar.YEAR)
        val month = startCalendar!!.get(Calendar.MONTH)
        val day = startCalendar!!.get(Calendar.DAY_OF_MONTH)
        fragmentDatePicker.setDate(year, month, day)
        val startCal = startCalendar!!.timeInMillis
        fragmentDatePicker.setMinDate(startCal)
        fragmentDatePicker.setMaxDate(System.currentTimeMillis())
        fragmentDatePicker.setOnDateSetListener { year, month, dayOfMonth ->
            onEndDateSet(viewId, year, month, dayOfMonth)
        }
        fragmentDatePicker.show(fragmentManager!!, DatePickerFragment.TAG)
    }

    /**
     * Only the date fields change, so startCalendar keeps the time of day from its last value.
     */
    private fun onStartDateSet(viewId: Int, year: Int, month: Int, dayOfMonth: Int) {
        startCalendar?.set(Calendar.YEAR, year)
        startCalendar?.set(Calendar.MONTH, month)
        startCalendar?.set(Calendar.DATE, dayOfMonth)
        showEndDatePicker(viewId)
    }

    /**
     * Applies straight away, with no Apply press: the custom button's id becomes the applied range
     * and both dates are formatted. Courses and test types keep their previously applied values.
     */
    private fun onEndDateSet(viewId: Int, year: Int, month: Int, dayOfMonth: Int) {
        endCalendar?.set(Calendar.YEAR, year)
        endCalendar?.set(Calendar.MONTH, month)
        endCalendar?.set(Calendar.DATE, dayOfMonth)
        startDate = dateFormat?.format(startCalendar?.time)
        endDate = dateFormat?.format(endCalendar?.time)
        selectedDateRange = viewId
        // The batches picked before the custom range are sent with it.
        appliedBatchIds.clear()
        appliedBatchIds.addAll(selectedBatchIds)
        applyFilterChanges()
    }

    /**
     * The batch ticks are saved before the sheet closes, because the next opening replaces the
     * adapter's selection with the applied ids.
     */
    private fun onCustomDateClick(v: View) {
        selectedBatchIds.clear()
        batchesAdapter?.getSelectedIds()?.let { selectedBatchIds.addAll(it) }
        showStartDatePicker(v.id)
        filterBottomSheet.dismiss()
    }

    /**
     * When nothing is applied, leftover dates from an earlier preset are dropped so they are not
     * sent with the request.
     */
    private fun applyFilterChanges() {
        if (!hasActiveFilters()) {
            startDate = null
            endDate = null
        }
        fetchPerformance()
    }

    /**
     * Matches keys by substring, so one key can turn on more than one section; a filter with a
     * null key throws.
     */
    private fun parseFilters(subTabFilters: ArrayList<SubTabFilter>) {
        if (subTabFilters.isEmpty()) setFilterActive(false)
        else subTabFilters.forEach {
            if (it.key?.contains("dateRange")!!)
                filterTypes?.put("Date", 1)
            if (it.key?.contains("testType")!!)
                filterTypes?.put("Test", 1)
            if (it.key?.contains("batchIdColl")!!)
                filterTypes?.put("Batches", 1)
            if (it.key?.contains("courses")!!)
                filterTypes?.put("Course", 1)
        }

    }

    /**
     * Does nothing before the first list arrives, because performanceAdapter is still null then.
     */
    private fun setFilterActive(filterActive: Boolean) {
        performanceAdapter?.setFiltersApplied(filterActive)
    }

    /**
     * Injection has to come first, since presenter is lateinit until then.
     */
    private fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Shows the sheet; the show listeners then load the applied state into its controls.
     */
    private fun openFilterSheet(enableTypeFilter: Int) {
        logFilterEvent("ProfilePerformanceCourseFilterClick")
        filterBottomSheet.show()
    }

    /**
     * The click listeners, like the checked-change listeners, fill pendingTestTypes; only Apply
     * changes selectedTestTypes.
     */
    private fun onPracticeTestClicked(v: View) {
        if (practiceTestCheck!!.isChecked)
            pendingTestTypes.add(3)
        else pendingTestTypes.remove(3)
    }

    /**
     * Code 2 stands for the offline box throughout this class; online is 1 and practice is 3.
     */
    private fun onOfflineTestClicked(v: View) {
        if (offlineTestCheck!!.isChecked)
            pendingTestTypes.add(2)
        else pendingTestTypes.remove(2)
    }

    private fun onOnlineTestClicked(v: View) {
        if (onlineTestCheck!!.isChecked)
            pendingTestTypes.add(1)
        else pendingTestTypes.remove(1)
    }

    /**
     * These listeners also fire when the boxes are changed in code, as in resetFilters and
     * restoreTestTypeChecks, so pendingTestTypes follows every change of state.
     */
    private fun setupTestTypeCheckListeners(): Unit {
        onlineTestCheck?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, isChecked -> onOnlineTestCheckedChange(button, isChecked) })
        offlineTestCheck?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, isChecked -> onOfflineTestCheckedChange(button, isChecked) })
        practiceTestCheck?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, isChecked -> onPracticeTestCheckedChange(button, isChecked) })
        subjectiveTestCheck?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, isChecked -> onSubjectiveTestCheckedChange(button, isChecked) })
    }

    private fun onOnlineTestCheckedChange(button: CompoundButton, isChecked: Boolean): Unit {
        if (isChecked) {
            pendingTestTypes.add(1)
        } else {
            pendingTestTypes.remove(1)
        }
    }

    private fun onOfflineTestCheckedChange(button: CompoundButton, isChecked: Boolean): Unit {
        if (isChecked) {
            pendingTestTypes.add(2)
        } else {
            pendingTestTypes.remove(2)
        }
    }

    private fun onPracticeTestCheckedChange(button: CompoundButton, isChecked: Boolean): Unit {
        if (isChecked) {
            pendingTestTypes.add(3)
        } else {
            pendingTestTypes.remove(3)
        }
    }

    private fun onSubjectiveTestCheckedChange(button: CompoundButton, isChecked: Boolean): Unit {
        if (isChecked) {
            pendingTestTypes.add(AppConstants.TestType.Subjective.value)
        } else {
            pendingTestTypes.remove(AppConstants.TestType.Subjective.value)
        }
    }

    /**
     * Builds the set from the boxes as they stand now, so its content does not depend on which
     * listeners have run.
     */
    private fun collectTestTypes(): Unit {
        pendingTestTypes.clear()
        if (onlineTestCheck?.isChecked == true) {
            pendingTestTypes.add(1)
        }
        if (offlineTestCheck?.isChecked == true) {
            pendingTestTypes.add(2)
        }
        if (practiceTestCheck?.isChecked == true) {
            pendingTestTypes.add(3)
        }
        if (subjectiveTestCheck?.isChecked == true) {
            pendingTestTypes.add(AppConstants.TestType.Subjective.value)
        }
    }

    /**
     * A box whose state does not change fires no listener, so pendingTestTypes can differ from the
     * boxes afterwards; collectTestTypes on Apply rebuilds it before anything is sent.
     */
    private fun restoreTestTypeChecks(): Unit {
        onlineTestCheck?.isChecked = selectedTestTypes.contains(1)
        offlineTestCheck?.isChecked = selectedTestTypes.contains(2)
        practiceTestCheck?.isChecked = selectedTestTypes.contains(3)
        subjectiveTestCheck?.isChecked = selectedTestTypes.contains(AppConstants.TestType.Subjective.value)
    }

    /**
     * Re-checking the applied range fires the date listener again, which recomputes a preset's
     * startDate from the current time.
     */
    private fun onFilterDismiss(it: DialogInterface): Unit {
        try {
            dateRadioGroup?.check(selectedDateRange)
        } catch (e: Exception) {
            CallUtils.logException(e)
        }
        pendingTestTypes.clear()
        restoreTestTypeChecks()
    }


    private fun onSubjectiveTestClicked(subjective: CheckBox, v: View): Unit {
        if (subjective.isChecked) pendingTestTypes.add(AppConstants.TestType.Subjective.value)
        else pendingTestTypes.remove(AppConstants.TestType.Subjective.value)
    }

    /**
     * Events for a viewer with no known user id are sent with -1.
     */
    private fun logFilterEvent(action: String) {
        val userId = metaData?.userId ?: -1
        AnalyticsTracker.trackEvent(
                requireContext(),
                hashMapOf<String, Any>("ACTION" to action),
                userId
        )
    }

    // Test types ticked in the sheet; copied to selectedTestTypes on apply
    private var pendingTestTypes = HashSet<Int>()
    /**
     * Category codes passed to the presenter with each batches or courses fetch.
     */
    private val batchCategory: Int = 2
    private val courseCategory: Int = 3
    /**
     * Ids sent with the last filtered request; they change only on Apply or after a custom date
     * range.
     */
    private val appliedBatchIds = HashSet<Int>()
    private val appliedCourseIds = HashSet<Int>()
    /**
     * Test-type codes sent with filtered requests, copied from pendingTestTypes on Apply.
     */
    private val selectedTestTypes = HashSet<Int>()
    /**
     * Batch ticks saved by onCustomDateClick for onEndDateSet to apply.
     */
    private val selectedBatchIds = HashSet<Int>()
    private val selectedCourseIds = HashSet<Int>()
    /**
     * Set by Clear All and reset each time the sheet opens; when still set at Apply, the applied
     * state is wiped before being rebuilt.
     */
    private var clearOnApply: Boolean = false
    // What the batches and courses sections do each time the sheet opens.
    private var batchesShownListener: DialogInterface.OnShowListener? = null
    private var coursesShownListener: DialogInterface.OnShowListener? = null
    // Id of the checked date range radio button, 0 when none is applied
    private var selectedDateRange: Int = 0

    companion object {

        /**
         * Stores the three objects as fragment arguments under BaseFragment's keys, so they
         * survive the fragment being recreated.
         */
        fun newInstance(metaData: MetaData?, tab: Tab, subTab: SubTabs): PerformanceFragment {
            val bundle = Bundle()
            with(BaseFragment) {
                bundle.putParcelable(getMetaDataKey(), metaData)
                bundle.putParcelable(getTabKey(), tab)
                bundle.putParcelable(getSubTabKey(), subTab)
            }
            val fragment = PerformanceFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
