/*
 * attachView must come first: until then the view is null and every result is dropped. Both the
 * plain and the filtered test loads go through showPerformance, which wraps the request in
 * refreshing and ends in either results or the empty state. Batches and courses load separately
 * for the filter sheet.
 */
package app.ui.student.performance.filter

import app.data.DataManager
import app.utils.AppConstants
import app.utils.rx.SchedulerProvider
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.data.model.studentprofile.performance.PerformanceResponseModel
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a student's tests (all, or filtered) and the batches and courses to filter by. */
class PerformancePresenter<V : PerformanceView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {
    private var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    /**
     * Both checks compare the stored user type with the type's code.
     */
    fun isTutor() = dataManager.userType == AppConstants.UserType.TUTOR.value

    fun isParent() = dataManager.userType == AppConstants.UserType.PARENT.value

    fun loadPerformance(userId: Int?, tabCategory: Int?, subTabId: Int?) =
        showPerformance(dataManager.getPerformance(dataManager.accessToken, userId, tabCategory, subTabId))

    /** startDate alone leaves the range open at the end; the sets name batches, courses and test types. */
    fun loadFilteredPerformance(
        userId: Int, tabCategory: Int, subTabId: Int, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
        startDate: String?, endDate: String?, testTypes: HashSet<Int>
    ) {
        // Ids are sent in ascending order, so {5, 2, 9} becomes [2, 5, 9]. An empty set is sent as
        // [].
        fun ids(set: HashSet<Int>) = JsonArray().apply { set.sorted().forEach { add(it) } }
        val filters = JsonObject().apply {
            addProperty("tabCategory", tabCategory)
            addProperty("subTabId", subTabId)
            add("batchIdColl", ids(batchIds))
            add("courses", ids(courseIds))
            add("testType", ids(testTypes))
            add("dateRange", JsonObject().apply { addProperty("start", startDate); addProperty("end", endDate) })
        }
        showPerformance(dataManager.getFilteredPerformance(dataManager.accessToken, userId, filters))
    }

    /**
     * Refreshing is shown before the request starts and hidden on both outcomes. Any error shows
     * the empty state and no message.
     */
    private fun showPerformance(request: Single<PerformanceResponseModel>) {
        view?.showRefreshing()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
                view?.hideRefreshing()
                view?.onPerformanceLoaded(it)
            }, {
                view?.hideRefreshing()
                view?.showEmptyState()
            })
        )
    }

    /**
     * On error the view is not called, and this applies to fetchCourses too.
     */
    fun fetchBatches(userId: Int, category: Int) {
        compositeDisposable.add(
            dataManager.getUserBatches(dataManager.accessToken, userId, category)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.onBatchesLoaded(it.data) }, {})
        )
    }

    fun fetchCourses(userId: Int, category: Int) {
        compositeDisposable.add(
            dataManager.getUserCourses(dataManager.accessToken, userId, category)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.onCoursesLoaded(it.data) }, {})
        )
    }

    /** The batches as rows of the filter sheet. */
    fun prepareBatchItems(batches: ArrayList<BatchProgressModel>) {
        // A null batch name becomes an empty row title. The second argument is null for every row.
        view?.onBatchItemsLoaded(batches.map { MyBottomSheetDTO(it.name.orEmpty(), null, it.batchId) })
    }
}
