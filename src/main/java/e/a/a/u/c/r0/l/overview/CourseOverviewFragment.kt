package e.a.a.u.c.r0.l.overview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.ui.custom.ExpandableTextView
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.shield.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import main.app.core.ViewIds
import main.app.core.data.DataManager
import main.app.core.data.analytics.AnalyticsTracker2
import main.app.core.data.analytics.firebase.FirebaseAnalyticsLogger
import main.app.core.data.analytics.uxcam.UxCamSingleton
import app.ui.base.BaseFragment
import app.course.attachments.CourseBaseAdapter
import main.app.core.ui.common.course.detail.overview.adapters.CourseCtaListener
import main.app.core.ui.common.course.detail.overview.adapters.CourseLiveCardListener
import main.app.core.ui.common.helpers.StringUtils
import main.app.core.ui.common.injection.component.AppComponent
import main.app.core.util.ChatDateFormatter
import main.app.core.util.EventUtils
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
        CourseBaseAdapter.ContentActionListener,
        CourseOverviewSheet.Listener, CourseOverviewAdapterListener.Listener,
        CouponCallbacks.Listener, CourseLiveCardListener.Listener, CourseCtaListener.Listener {

    private var appComponent: AppComponent? = null

    private var disposables: j.d.a0.a? = null
    private var sourceSubject: j.d.i0.a<String>? = null

    private var listener: CourseOverviewListener? = null

    private var bottomSheetDialog: BottomSheetDialog? = null

    private var contentAdapter: CourseBaseAdapter? = null

    private var selectedItemId: Int? = null
    private var couponCode: String? = null

    private var overViewModel: GetOverviewModel.OverViewModel? = null

    private var overviewHelper: CourseOverviewHelper? = null

    private var isPurchased: Boolean = false

    private var shareMessage: String? = null

    private var courseName: String? = null

    private var currentPosition: Int = 0

    private var couponApplied: Boolean = false

    private var contentModel: ContentBaseModel? = null
    private var selectedContentModel: ContentBaseModel? = null
    private var publishAllowed: Boolean? = null
    private lateinit var upcomingProgressBar: ProgressBar
    private var upcomingLiveAdapter: CourseCtaListener? = null

    private var isDataLoaded: Boolean = false

    private var clickSource: String? = null

    @Inject
    lateinit var presenter: Presenter<CourseOverviewView>

    @Inject
    lateinit var uxCamSingleton: UxCamSingleton

    @Inject
    lateinit var dataManager: DataManager

    private var courseBottomSheet: BottomSheetDialog? = null
    private var liveBottomSheet: BottomSheetDialog? = null

    private var overviewAdapter: CourseOverviewAdapterListener? = null

    private var couponContainer: LinearLayout? = null
    private var couponTextView: TextView? = null
    private var couponEditText: EditText? = null
    private var couponErrorView: TextView? = null

    private var overviewBinder: CourseOverviewBinder? = null

    private var detailsBottomSheet: BottomSheetDialog? = null
    private var detailsSheetBehavior: BottomSheetBehavior<*>? = null
    private var detailsSheetView: View? = null

    private var overviewSheet: CourseOverviewSheet? = null
    private var couponCallbacks: CouponCallbacks? = null
    private var liveCardAdapter: CourseLiveCardListener? = null

    private var selectedState: GetOverviewModel.States? = null

    /**
     * Holds -1 until a course id is set; analytics and presenter calls use whatever value is here.
     */
    private var courseId: Int = -1

    private var isFirstLoad: Boolean = true

    /**
     * Starts at -1 and decides whether the buy flow opens the add-address screen or the
     * edit/delete-address screen.
     */
    private var addressMode: Int? = -1

    companion object {

        /**
         * Only the course id and name go into the arguments, under PARAM_COURSE_ID and
         * PARAM_COURSE_NAME. Any code reading them must use the same keys.
         */
        fun newInstance(
                courseId: Int,
                enabled: Boolean,
                courseName: String?
        ): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun onShowDetailsSheetClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.detailsBottomSheet?.show()
            fragment.detailsSheetBehavior?.q0(3)
            fragment.detailsSheetBehavior?.m0(0)
        }

        @JvmStatic
        fun onOpenContentClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.openCourseContent()
        }

        @JvmStatic
        fun onActionButtonClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.listener?.onActionClick()
        }

        @JvmStatic
        fun onSheetCloseClick(bottomSheetDialog: BottomSheetDialog, view: View?) {
            // This dismisses whichever dialog is passed in, unlike the handlers that close the
            // fragment's own bottomSheetDialog.
            bottomSheetDialog.dismiss()
        }

        @JvmStatic
        fun onPublishClick(
                model: GetOverviewModel.OverViewModel?,
                fragment: CourseOverviewFragment,
                view: View?
        ) {
            // Only the owner of the course may publish it
            if (model?.overViewCourseModel?.metadata?.canPublishCourse == 1) {
                fragment.listener?.publishCourse()
            } else {
                fragment.showToast(fragment.getString(R.string.only_owner_can_publish_this_course))
            }
        }

        @JvmStatic
        fun onRechargeClick(
                liveCard: BatchDetailsModel.LiveCard,
                fragment: CourseOverviewFragment,
                bottomSheetDialog: BottomSheetDialog,
                view: View?
        ) {
            // The recharge screen opens only when the live card flags it with 1, but the sheet is
            // dismissed either way.
            if (liveCard.showRechargeButton == 1) {
                val intent = Intent(fragment.requireContext(), SmsRechargeActivity::class.java).putExtra("live", true)
                fragment.startActivity(intent)
            }
            bottomSheetDialog.dismiss()
        }

        @JvmStatic
        fun onBuyConfirmClick(fragment: CourseOverviewFragment, position: Int, view: View?) {
            // Courses with physical delivery ask for an address before checkout
            if (StringUtils.isTrue(fragment.overViewModel?.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled())) {
                // When addressMode is unset the user adds a new address; otherwise they edit or
                // delete an existing one.
                val intent = Intent(
                        fragment.requireContext(),
                        if (StringUtils.isUnset(fragment.addressMode)) AddAddressActivity::class.java
                        else EditDeleteAddressActivity::class.java
                )
                // States are passed as JSON only when present, so the address screen must cope
                // with the extra being absent.
                if (fragment.overViewModel?.overViewCourseModel?.states != null) {
                    intent.putExtra("STATE_ADDRESS", Gson().toJson(fragment.overViewModel?.overViewCourseModel?.states))
                }
                intent.putExtra("IS_BUY_PROCESS", true)
                fragment.startActivityForResult(intent, 123)
                // On the delivery path, checkout is not started and the buy sheet stays open. The
                // address screen's result comes back through request code 123.
                return
            }
            // The sheet is dismissed before checkout starts for the chosen position.
            fragment.bottomSheetDialog?.dismiss()
            fragment.handleCheckout(position, true)
        }

        @JvmStatic
        fun onShareClick(
                fragment: CourseOverviewFragment,
                model: GetOverviewModel.OverViewModel?,
                view: View?
        ) {
            val map = HashMap<String, Any>()
            map["shareFrom"] = "Default Share"
            map["courseId"] = fragment.courseId
            // If the course has no name, toString() on the null logs the literal text "null".
            map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
            // courseStatus is added only when a status label exists, so event consumers must
            // accept its absence.
            fragment.getStatusLabel()?.let { map["courseStatus"] = it }
            // Only students send the Firebase event. Tutors log through EventUtils only, and every
            // role reaches the AnalyticsTracker2 share log below.
            if (fragment.presenter.isStudent()) {
                EventUtils.logStudentEvent(fragment.requireContext(), "Share course click student")
                FirebaseAnalyticsLogger.logEvent("Course Screen_Course Share Click", map, fragment.requireContext())
            } else if (fragment.presenter.isTutor()) {
                EventUtils.logTutorEvent(fragment.requireContext(), "Share course click tutor")
            }
            AnalyticsTracker2.logCourseShare(fragment.requireActivity(), map)
            // A missing share URL is passed on as an empty string rather than skipping the share.
            ChatDateFormatter.getInstance().share(
                    fragment.requireContext(),
                    model?.overViewCourseModel?.details?.shareUrl ?: "",
                    null
            )
        }

        @JvmStatic
        fun onAddToMyCoursesClick(
                fragment: CourseOverviewFragment,
                model: GetOverviewModel.OverViewModel?,
                view: View?
        ) {
            val map = HashMap<String, Any>()
            map["ACTION"] = "Add to my course click"
            map["courseId"] = fragment.courseId.toString()
            map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
            fragment.getStatusLabel()?.let { map["courseStatus"] = it }
            AnalyticsTracker2.logCourseAction(fragment.requireContext(), map)
            // Requires the fragment's view to exist and to contain the cb_resale_t_c checkbox, or
            // the cast throws. The analytics event above is logged whether or not the terms box is
            // checked.
            if ((fragment.view?.findViewById<View>(ViewIds.cb_resale_t_c) as CheckBox).isChecked) {
                fragment.presenter.addToMyCourses(fragment.courseId)
            } else {
                fragment.showToast(fragment.getString(R.string.agree_terms_conditions))
            }
        }

        @JvmStatic
        fun onRecommendClick(
                fragment: CourseOverviewFragment,
                model: GetOverviewModel.OverViewModel?,
                view: View?
        ) {
            val map = HashMap<String, Any>()
            map["ACTION"] = "Courses Recommend Click"
            map["courseId"] = fragment.courseId.toString()
            map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
            fragment.getStatusLabel()?.let { map["courseStatus"] = it }
            AnalyticsTracker2.logCourseAction(fragment.requireContext(), map)
            FirebaseAnalyticsLogger.logEvent("Course Screen_App Course Recommend Click", map, fragment.requireContext())
            val context = fragment.requireContext()
            fragment.startActivity(
                    RecommendCourseActivity.createIntent(
                            context,
                            model?.overViewCourseModel?.metadata?.id ?: -1,
                            model?.overViewCourseModel?.details?.name ?: "",
                            model?.overViewCourseModel?.metadata?.recommendTitle,
                            model?.overViewCourseModel?.metadata?.recommendMessage
                    )
            )
        }

        @JvmStatic
        fun onSheetDismissClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.bottomSheetDialog?.dismiss()
        }

        @JvmStatic
        fun onReadMoreClick(isGuest: Int, fragment: CourseOverviewFragment, view: View?) {
            if (StringUtils.isTrue(isGuest)) {
                fragment.openLoginDeeplink("Read More Click")
            } else {
                // The label is chosen from the state before toggle() runs. A collapsed description
                // shows "read less" because the toggle below expands it.
                if ((fragment.view?.findViewById<View>(ViewIds.tv_course_desc) as ExpandableTextView).isCollapsed()) {
                    (fragment.view?.findViewById<View>(ViewIds.tv_read_more) as TextView).text =
                            fragment.getString(R.string.read_less)
                } else {
                    (fragment.view?.findViewById<View>(ViewIds.tv_read_more) as TextView).text =
                            fragment.getString(R.string.read_more)
                }
                (fragment.view?.findViewById<View>(ViewIds.tv_course_desc) as ExpandableTextView).toggle()
            }
        }

        @JvmStatic
        fun onSheetCancelClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.bottomSheetDialog?.dismiss()
        }

        @JvmStatic
        fun onSocialShareClick(
                model: GetOverviewModel.OverViewModel?,
                fragment: CourseOverviewFragment,
                view: View?
        ) {
            // When share objects are enabled but socialLinks is null, the click does nothing.
            if (StringUtils.isTrue(model?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                model?.overViewCourseModel?.socialLinks?.let { fragment.listener?.showSocialLinks(it) }
            } else {
                fragment.shareCourse(model?.overViewCourseModel?.details?.name.toString())
            }
        }

        @JvmStatic
        fun onLikeClick(
                isGuest: Int,
                fragment: CourseOverviewFragment,
                model: GetOverviewModel.OverViewModel?,
                metaData: GetOverviewModel.MetaData,
                view: View?
        ) {
            if (StringUtils.isTrue(isGuest)) {
                fragment.openLoginDeeplink(null)
            } else {
                val map = HashMap<String, Any>()
                map["ACTION"] = "Like Course"
                map["courseId"] = fragment.courseId.toString()
                map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
                // The new like state is the inverse of the current one
                map["status"] = (1 - metaData.isLiked()).toString()
                fragment.getStatusLabel()?.let { map["courseStatus"] = it }
                AnalyticsTracker2.logCourseAction(fragment.requireContext(), map)
                FirebaseAnalyticsLogger.logEvent("Course Screen_Stu Like Course", map, fragment.requireContext())
                // Sends the flipped like state, the same value logged as "status". With isLiked()
                // at 0 it sends 1, and at 1 it sends 0.
                fragment.presenter.likeCourse(fragment.courseId, 1 - metaData.isLiked())
            }
            // This runs after both branches, so a student guest gets the message as well as the
            // login deeplink.
            if (fragment.presenter.isStudent()) {
                fragment.listener?.showMessage("liked_course", fragment.couponApplied)
            }
        }

        @JvmStatic
        fun onSheetBackClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.bottomSheetDialog?.dismiss()
        }

        @JvmStatic
        fun onContentClick(isGuest: Int, fragment: CourseOverviewFragment, view: View?) {
            // Unlike onAllContentClick, a guest here gets no login prompt; the click is ignored.
            if (!StringUtils.isTrue(isGuest)) {
                fragment.listener?.openAllContent()
            }
        }

        @JvmStatic
        fun onAllContentClick(
                isGuest: Int,
                fragment: CourseOverviewFragment,
                model: GetOverviewModel.OverViewModel?,
                view: View?
        ) {
            if (StringUtils.isTrue(isGuest)) {
                fragment.openLoginDeeplink("Click on Sign Up to see course contents")
            } else {
                val map = HashMap<String, Any>()
                map["ACTION"] = "All Content Button Click"
                map["courseId"] = fragment.courseId.toString()
                map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
                fragment.getStatusLabel()?.let { map["courseStatus"] = it }
                AnalyticsTracker2.logCourseAction(fragment.requireContext(), map)
                FirebaseAnalyticsLogger.logEvent("Course Screen_App All Course Content Click", map, fragment.requireContext())
                fragment.listener?.openAllContent()
            }
        }

        @JvmStatic
        fun onToggleChanged(fragment: CourseOverviewFragment, button: CompoundButton?, isChecked: Boolean) {
            // upcomingProgressBar is lateinit and must be set before the toggle fires, or this
            // access throws. The bar is shown before the setting request is sent.
            fragment.upcomingProgressBar.visibility = View.VISIBLE
            fragment.presenter.updateCourseSetting(true, fragment.courseId, isChecked)
        }
    }

    /**
     * Callbacks to the host, which owns loading state, messages, content navigation and
     * publishing.
     */
    interface CourseOverviewListener {
        fun setLoading(loading: Boolean)
        fun showStates(states: GetOverviewModel.States)
        fun showMessage(message: String, enabled: Boolean)
        fun openAllContent()
        fun onActionClick()
        fun onActivityResultMessage(resultCode: Int, message: String)
        fun hideContent()
        fun showOverview(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
        fun onCourseNameChanged(courseName: String)
        fun hideBottomSheet()
        fun onCourseIdChanged(courseId: Int?)
        fun publishCourse()
        fun showSocialLinks(links: GetOverviewModel.SocialLinks)
        fun onAmountUpdated(totalAmount: Long)
        fun getCourseId(): Long
        fun setCouponApplied(applied: Boolean)
        fun onErrorMessage(message: String)
        fun dismissSheet()
        fun onBackPressed()
    }
}
