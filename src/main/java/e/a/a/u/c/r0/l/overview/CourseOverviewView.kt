/*
 * Callbacks through which the course overview presenter hands results to the screen. The presenter
 * reaches them only through its nullable view, so nothing arrives before attachView or after
 * destroy. An overview load ends in hideRefreshing, then renderOverview on success or
 * showNoConnection on failure.
 */
package e.a.a.u.c.r0.l.overview

import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel

/** The course overview screen, as its presenter drives it. */
interface CourseOverviewView {
    fun fetchOverview()
    fun renderOverview(model: GetOverviewModel.OverViewModel?, savedSelectedState: GetOverviewModel.States)
    /**
     * firstApiCall is true for a load that restarted at offset 0, and false for a following page.
     */
    fun renderCoupons(firstApiCall: Boolean, couponsData: CourseCouponsModel?)
    fun onCourseCouponsLoaded(couponsModel: CourseCouponsModel?)
    fun onPriceDetailsLoaded(response: CouponsModel)
    /**
     * message is the server's reply on success, and null when the apply request failed.
     */
    fun onCodeSubmitted(code: String, message: String?)
    fun onCouponRedeemed(code: String, msg: String?)
    fun onCouponValidated(result: CouponsModel)
    fun onLikeChanged(liked: Int)
    /**
     * progress receives the footer action's id.
     */
    fun onCourseListUpdated(progress: Int, response: CourseListModel.CourseList)
    fun showUpcomingLive(isRefresh: Boolean, upcomingLiveModelList: ArrayList<UpcomingLiveModel>)
    fun showRefreshing()
    fun hideRefreshing()
    fun showNoConnection(appErrorMsg: String?)
    fun isSwipeRefreshIdle(): Boolean
    fun openLiveSession(liveSession: LiveSession, isLivePro: Boolean)
    fun onAddToMyCourseClicked()
}
