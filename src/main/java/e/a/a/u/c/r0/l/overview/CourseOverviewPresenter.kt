package e.a.a.u.c.r0.l.overview

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.client.core.ui.common.offline.download.OfflineDownloads
import app.data.DataManager
import app.utils.AppConstants
import app.utils.events.BooleanEvent
import app.utils.rx.SchedulerProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads a course's overview, upcoming live classes, coupons and prices for the view, and sends the
 * user's actions on the course (like, add to my courses, course settings, coupons) to the server.
 */
class CourseOverviewPresenter<V : CourseOverviewView> @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable,
    private val application: Application,
    private val downloads: OfflineDownloads
) {
    /** What the live cards need to know of the session: the user's type decides join or go live. */
    class Session(val userType: Int)

    private var view: V? = null
    private var overview: GetOverviewModel.OverViewModel? = null
    private var selectedState = GetOverviewModel.States()
    private var couponsOffset = 0
    private var loading = false
    private var more = true
    private var testAttempted = false

    fun attachView(view: V) {
        this.view = view
    }

    fun destroy() {
        compositeDisposable.clear()
        view = null
    }

    private fun <T> call(request: Single<T>, onError: (Throwable) -> Unit = {}, onSuccess: (T) -> Unit) {
        compositeDisposable.add(
            request.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(onSuccess, onError)
        )
    }

    private val token get() = dataManager.accessToken

    /** The server's message for a failed request, else the failure's own. */
    private fun messageOf(error: Throwable) = (error as? RetrofitException)?.errorMessage ?: error.message

    fun isStudent() = dataManager.userType == AppConstants.UserType.STUDENT.value

    fun isTutor() = dataManager.userType == AppConstants.UserType.TUTOR.value

    fun isTutorLoggedIn() = isTutor() && isUserLoggedIn()

    fun isUserLoggedIn() = dataManager.getLoggedInMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type

    fun getSession() = Session(dataManager.userType)

    /** Analytics are sent for signed-in users only. */
    fun shouldLogEvents() = isUserLoggedIn()

    /** A tutor who owns the course may list the other faculty's live classes. */
    fun canShowOtherFaculty() = isTutor() && overview?.overViewCourseModel?.metadata?.isOwn == AppConstants.YesNo.YES.value

    fun canJoinNow() = isStudent()

    fun canGoLive() = isTutor()

    fun isTestAttempted() = testAttempted

    fun fetchCourseOverview(courseId: Int, isFirstLoad: Boolean, enabledFlag: Int?) {
        if (!isFirstLoad) view?.showRefreshing()
        call(dataManager.getCourseOverview(token, courseId, enabledFlag), {
            view?.hideRefreshing()
            view?.showNoConnection(messageOf(it))
        }) {
            overview = it.data
            view?.hideRefreshing()
            view?.renderOverview(it.data, selectedState)
        }
    }

    fun refreshCourse(courseId: Int) = fetchCourseOverview(courseId, false, null)

    fun loadUpcomingLive(courseId: Int, isRefresh: Boolean) =
        call(dataManager.getUpcomingLive(token, courseId)) { view?.showUpcomingLive(isRefresh, it.data) }

    /** status is the like state to set: 1 liked, 0 not. */
    fun likeCourse(courseId: Int, status: Int) =
        call(dataManager.likeCourse(token, courseId, JsonObject().apply { addProperty("status", status) })) { view?.onLikeChanged(status) }

    fun addToMyCourses(courseId: Int) =
        call(dataManager.addToMyCourses(token, courseId), { view?.showNoConnection(messageOf(it)) }) { view?.onAddToMyCourseClicked() }

    /**
     * Saves whether the other faculty's live classes are shown, lists the upcoming classes again and
     * tells the course's screens (a BooleanEvent), which reload with the new setting.
     */
    fun updateCourseSetting(enabled: Boolean, courseId: Int, isChecked: Boolean) {
        val body = JsonObject().apply { addProperty("showOtherFaculty", if (enabled && isChecked) 1 else 0) }
        call(dataManager.updateCourseSettings(token, courseId, body)) {
            loadUpcomingLive(courseId, true)
            (application as ValmeraApplication).repository().publishCourseUpdate(BooleanEvent(enabled && isChecked))
        }
    }

    /** A footer card's action (its id and value), answered with the courses to show. */
    fun handleFooterAction(id: Int, value: String) {
        val body = JsonObject().apply { addProperty("id", id); addProperty("value", value) }
        call(dataManager.footerAction(token, body)) { model -> model.data?.let { view?.onCourseListUpdated(id, it) } }
    }

    /** The course's coupons, from the first page when firstCall, else the next one; a code picks one coupon. */
    fun fetchCoupons(firstCall: Boolean, courseId: Int, code: String? = null) {
        if (firstCall) couponsOffset = 0
        loading = true
        call(dataManager.getCoupons(token, courseId, couponsOffset, COUPONS_PAGE, code), { loading = false }) {
            loading = false
            val page = it.data?.couponsList?.size ?: 0
            couponsOffset += page
            more = page == COUPONS_PAGE
            view?.renderCoupons(firstCall, it)
        }
    }

    /** A tutor's view of the course's coupons. */
    fun fetchCouponDetails(courseId: Int) =
        call(dataManager.getCoupons(token, courseId, 0, COUPONS_PAGE, null)) { view?.onCourseCouponsLoaded(it) }

    fun applyCoupon(code: String, courseId: Int, courseName: String?) =
        call(dataManager.applyCoupon(token, courseId, JsonObject().apply { addProperty("code", code) }), {
            view?.onCodeSubmitted(code, null)
        }) { view?.onCodeSubmitted(code, it.message) }

    fun removeCoupon(code: String, redeemId: String) =
        call(dataManager.removeCoupon(token, JsonObject().apply { addProperty("code", code); addProperty("redeemId", redeemId) })) {
            view?.onCouponRedeemed(code, it.message)
        }

    fun loadPriceDetails(courseId: Int) = call(dataManager.getPriceDetails(token, courseId)) { view?.onPriceDetailsLoaded(it) }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading() = loading

    fun hasMore() = more

    /** -1 when the content was never downloaded, else the stored status (0 queued, 1 downloading, 3 done). */
    fun getDownloadStatus(id: String): Int = downloads.status(id)

    fun markDownloading(id: String) = downloads.setStatus(id, OfflineDownloads.DOWNLOADING)

    fun addDownload(content: ContentBaseModel, courseId: Int) {
        content.courseId = courseId
        downloads.add(content)
    }

    /** The permissions of these that the app does not hold yet. */
    fun getPermissionRequests(vararg permissions: String): Array<String> =
        permissions.filter { ContextCompat.checkSelfPermission(application, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()

    companion object {
        const val COUPONS_PAGE = 10
    }
}
