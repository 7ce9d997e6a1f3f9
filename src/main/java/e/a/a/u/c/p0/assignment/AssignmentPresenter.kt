/*
 * Loads a student's assignments through DataManager with the stored access token. Each request
 * runs on the io scheduler and reports to the attached view on the ui scheduler. Both assignment
 * loads go through show(), which shows and hides the refreshing indicator around the request and
 * calls onFetchFailed for an empty list as well as for an error. Subscriptions go into the
 * injected CompositeDisposable. Each call to the view is skipped until onAttach sets the view.
 */
package e.a.a.u.c.p0.assignment

import app.data.DataManager
import app.utils.AppConstants
import app.utils.rx.SchedulerProvider
import co.valmera.app.data.model.base.ListResponse
import co.valmera.app.data.model.studentprofile.Assignment.AssignmentModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads a student's assignments (all, or filtered) and the batches and courses to filter by.
 * No assignments, or a failed load, is reported as onFetchFailed.
 */
class AssignmentPresenter<V : AssignmentView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) {
    private var view: V? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun isTutorLoggedIn() = dataManager.userType == AppConstants.UserType.TUTOR.value

    fun isParentLoggedIn() = dataManager.userType == AppConstants.UserType.PARENT.value

    fun getAssignments(userId: Int, tabCategory: Int?) =
        show(dataManager.getAssignments(dataManager.accessToken, userId, tabCategory)) { view?.showAssignments(it) }

    fun getFilteredAssignments(
        userId: Int, tabCategory: Int?, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
        startDate: String?, endDate: String?, testTypes: HashSet<Int>
    ) {
        // Sorting makes the same set always give the same array, e.g. {7, 2} becomes [2, 7].
        fun ids(set: HashSet<Int>) = JsonArray().apply { set.sorted().forEach { add(it) } }
        val filters = JsonObject().apply {
            // Gson writes a null tabCategory, start or end as a JSON null, so the key is still
            // sent.
            addProperty("tabCategory", tabCategory)
            add("batchIdColl", ids(batchIds))
            add("courses", ids(courseIds))
            add("testType", ids(testTypes))
            add("dateRange", JsonObject().apply { addProperty("start", startDate); addProperty("end", endDate) })
        }
        show(dataManager.getFilteredAssignments(dataManager.accessToken, userId, filters)) { view?.showAssignmentList(it) }
    }

    private fun show(request: Single<ListResponse<AssignmentModel>>, onLoaded: (ArrayList<AssignmentModel>) -> Unit) {
        view?.showRefreshing()
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
                view?.hideRefreshing()
                // hideRefreshing runs before this check, so the indicator clears whether or not
                // there is data.
                if (it.data.isEmpty()) view?.onFetchFailed() else onLoaded(it.data)
            }, {
                view?.hideRefreshing()
                view?.onFetchFailed()
            })
        )
    }

    /** The batches to filter by (category 2: with assignments). */
    fun fetchBatches(userId: Int, category: Int) {
        compositeDisposable.add(
            dataManager.getUserBatches(dataManager.accessToken, userId, category)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.showBatches(it.data) }, {})
        )
    }

    /** The courses to filter by (category 3). */
    fun fetchCourses(userId: Int, category: Int) {
        compositeDisposable.add(
            dataManager.getUserCourses(dataManager.accessToken, userId, category)
                .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
                .subscribe({ view?.showCourses(it.data) }, {})
        )
    }
}
