package e.a.a.u.c.r0.l.overview

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.analytics.events.AnalyticsTracker2
import app.ui.base.BaseFragment
import app.ui.common.di.component.AppComponent
import app.course.attachments.CourseBaseAdapter
import app.ui.common.store.course.overview.cards.CourseCtaListener
import app.ui.common.store.course.overview.cards.CourseLiveCardListener
import app.ui.common.utils.StringUtils
import app.utils.AppConstants
import app.utils.CallUtils
import app.utils.DeeplinkHandler
import app.utils.events.BooleanEvent
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

/**
 * Hosts the course overview and receives the callbacks from its adapters, coupon list, live cards
 * and CTA cards, so those views never call the presenter directly.
 */
class CourseOverviewFragment : BaseFragment(), CourseOverviewView, CourseBaseAdapter.ContentActionListener, CourseDetailsCallbacks.Listener, CourseOverviewAdapterListener.Listener, CouponCallbacks.Listener, CourseLiveCardListener.Listener, CourseCtaListener.Listener {

    var adapter: CourseBaseAdapter? = null
    lateinit var appComponent: AppComponent
    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    var bottomSheetDialog: BottomSheetDialog? = null
    var bottomSheetDialog3: BottomSheetDialog? = null
    lateinit var bottomSheetView: View
    /**
     * Stays -1 until assigned, and is sent unchanged to the presenter calls, analytics maps and
     * intents below.
     */
    var courseId: Int = -1
    var couponAdapter: CouponsAdapter? = null
    var couponCode: String? = null
    var couponDialog: BottomSheetDialog? = null
    lateinit var couponTextView: TextView
    lateinit var titleView: TextView
    var enabledFlag: Int? = null
    var listener: CourseOverviewListener? = null
    var overViewModel: GetOverviewModel.OverViewModel? = null
    /**
     * StringUtils.isNotSet on this value picks the add-address screen over the edit/delete screen
     * in openAddressIntent.
     */
    var addressMode: Int? = -1
    var overviewAdapter: CourseOverviewAdapterListener? = null
    var liveCardListener: CourseLiveCardListener? = null

    interface CourseOverviewListener {
        fun clearCoupon()
        fun dismissSheet()
        fun getCourseId(): Long
        fun hideBottomSheet()
        fun hideContent()
        fun onActivityResultMessage(requestCode: Int, message: String)
        fun onAmountUpdated(amount: Long)
        fun onBackPressed()
        fun onCourseIdChanged(courseId: Int?)
        fun onCourseLoaded()
        fun onCourseNameChanged(name: String)
        fun onErrorMessage(message: String)
        fun proceedToCheckout()
        fun setCouponApplied(isApplied: Boolean)
        fun setLoading(isLoading: Boolean)
        fun showMessage(message: String, toSwitchBatch: Boolean)
        fun showOverview(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
        fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks)
        fun showStates(states: GetOverviewModel.States)
    }

    companion object Factory {
        fun newInstance(courseId: Int, fromStore: Boolean, courseName: String?): CourseOverviewFragment {
            val fragment = CourseOverviewFragment()
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", courseName)
            fragment.arguments = args
            return fragment
        }
    }

    fun setRotationFromAnimator(view: View, valueAnimator: ValueAnimator) {
        // The animator must produce Float values, for example one built with ofFloat, or this cast
        // throws ClassCastException.
        view.rotation = valueAnimator.animatedValue as Float
    }

    fun openLiveCardDeeplink(liveCard: BatchDetailsModel.LiveCard) {
        if (liveCard.cta != null && liveCard.cta?.deeplink != null) {
            DeeplinkHandler.openDeeplink(requireContext(), liveCard.cta.deeplink!!, null)
        }
    }

    fun openCardDeeplink(freeCardModel: BatchDetailsModel.LiveCard) {
        if (freeCardModel.cta.deeplink != null) {
            DeeplinkHandler.openDeeplink(requireContext(), freeCardModel.cta.deeplink!!, null)
        }
    }

    /**
     * With physical delivery enabled, the address screen opens under request code 123 and checkout
     * is left to that result; otherwise checkout starts at once.
     */
    fun openAddressIntent(overViewModel: GetOverviewModel.OverViewModel, price: Int) {
        var intent: Intent?
        if (StringUtils.isEnabled(overViewModel.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled)) {
            intent = Intent(requireContext(), if (StringUtils.isNotSet(this.addressMode)) AddAddressActivity::class.java else EditDeleteAddressActivity::class.java)
            if (overViewModel.overViewCourseModel?.states != null) {
                val gson = Gson()
                // The states are passed as a JSON string because the model goes into an intent
                // extra.
                intent?.putExtra("STATE_ADDRESS", gson.toJson(overViewModel.overViewCourseModel?.states))
            }
            intent?.putExtra("IS_BUY_PROCESS", true)
            startActivityForResult(intent, 123)
            return
        }
        handleCheckout(price, false)
    }

    fun closeOverviewDialog() {
        bottomSheetDialog3?.dismiss()
    }

    /**
     * A null value leaves enabledFlag unchanged, but the overview is still refreshed.
     */
    fun onEventUpdate(it: Any?) {
        if (it is BooleanEvent) {
            val newStatus = it.getValue()
            newStatus?.let {
                this.enabledFlag = if (it) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value
            }
           refreshOverview()
        }
    }

    fun onDownloadSocketEvent(baseSocketEvent: BaseSocketEvent) {
        if(baseSocketEvent is DownloadSocketEvent){
            // A download event without an id is ignored.
            baseSocketEvent.id?.let{
                adapter?.notifyDataSetChanged()
            }
        }else if(baseSocketEvent is DownloadUpdateSocketEvent){
            if(baseSocketEvent.isDeleted){
                try {
                    // Any exception from the refresh is logged instead of propagated out of the
                    // socket callback.
                    refreshOverview()
                }catch (e:Exception){
                    CallUtils.logException(e)
                }

            }else{
                adapter?.notifyDataSetChanged()
            }

        }

    }

    fun dismissBottomSheetDialog() {
        bottomSheetDialog?.dismiss()
    }

    fun closeBottomSheetDialog() {
        bottomSheetDialog?.dismiss()
    }

    fun showVideoRestrictionsIfAllowed(isClickable: Boolean, samplingData: GetOverviewModel.SamplingData?, restrictionModel: GetOverviewModel.VideoRestrictionModel?) {
        if (!isClickable) {
            return
        }
        val hints = ArrayList<String>()
        // The hint is added only when sampling is enabled and a hint text exists, so the list
        // holds zero or one entry.
        if (StringUtils.isEnabled(samplingData?.isEnabled) && samplingData != null) {
            samplingData.hintText?.let { hints.add(it) }
        }
        // A missing restriction model still shows the dialog, with an empty restriction list.
        showVideoRestrictions(restrictionModel?.restrictionTexts ?: emptyList(), hints)
    }

    fun showDisclaimerIfAllowed(isClickable: Boolean, disclaimerModel: GetOverviewModel.VideoDisclaimerModel?) {
        if (!isClickable) {
            return
        }
        val restrictions = ArrayList<GetOverviewModel.OverviewRestrictionInfoModel>()
        // Views come before duration, and the list holds zero to two entries.
        disclaimerModel?.restrictionViewsModel?.let { restrictions.add(it) }
        disclaimerModel?.restrictionDurationModel?.let { restrictions.add(it) }
        showDisclaimerRestrictions(restrictions)
    }

    fun onCheckoutClick(price: Int) {
        handleCheckout(price, false)
    }

    fun callReseller(model: GetOverviewModel.OverViewModel) {
        if (getPresenter().isTutorLoggedIn()) {
            AppConstants.trackTutorEvent(requireContext(), "Reseller call click")
        } else {
            AppConstants.trackStudentEvent(requireContext(), "Reseller call click")
        }
        CallUtils.dialPhone(requireContext(), model.overViewCourseModel?.createdBy?.phoneNumber)
    }

    /**
     * Nothing happens when metadata is null. Physical delivery takes precedence over sign-up, and
     * sign-up over checkout.
     */
    fun onBuyClick() {
        val metadata = overViewModel?.overViewCourseModel?.metadata
        if (metadata != null) {
            if (StringUtils.isEnabled(metadata.isPhysicalDeliveryEnabled)) {
                val intent = Intent(requireContext(), AddAddressActivity::class.java)
                if (overViewModel?.overViewCourseModel?.states != null) {
                    val gson = Gson()
                    intent.putExtra("STATE_ADDRESS", gson.toJson(overViewModel?.overViewCourseModel?.states))
                }
                // Request code 122 always opens the add screen and, unlike the 123 flow, sends no
                // IS_BUY_PROCESS flag.
                startActivityForResult(intent, 122)
            } else if (StringUtils.isEnabled(metadata.showSignUp)) {
                showSignUpDialog(null)
            } else {
                listener?.proceedToCheckout()
            }
        }
    }

    fun onPermissionsClick(model: GetOverviewModel.OverViewModel) {
        val map = HashMap<String, Any>()
        map["courseId"] = courseId
        // toString on a null name gives the text "null", so the key is always present.
        map["courseName"] = model.overViewCourseModel?.details?.name.toString()
        getCourseStatus()?.let { map["courseStatus"] = it }
        AnalyticsTracker2.trackResellPermissions(requireActivity(), map)
        val actionMap = HashMap<String, Any>()
        actionMap["ACTION"] = "View permissions click"
        // Here courseId is sent as a string, while the resell map above sends it as an Int.
        actionMap["courseId"] = courseId.toString()
        actionMap["courseName"] = model.overViewCourseModel?.details?.name.toString()
        getCourseStatus()?.let { actionMap["courseStatus"] = it }
        AnalyticsTracker2.trackAction(requireContext(), actionMap)
        // A missing flag counts as 0, which opens the read-only "View Permissions" mode.
        val canEditPermissions = model.overViewCourseModel?.metadata?.canEditPermissions ?: 0
        var intent: Intent? = null
        if (canEditPermissions == 1) {
            activity?.let { activity ->
                model.overViewCourseModel?.details?.name?.let { name ->
                    val permissions = model.overViewCourseModel?.createdBy?.sharedPermissions
                    // sharedPermissions must be non-null here, or the !! throws.
                    intent = CourseResellPermissionsActivity.createIntent(requireContext(), courseId, name, "Edit Permissions", permissions!!, 1)
                }
                activity.startActivityForResult(intent, 12323)
            }
        } else {
            activity?.let { activity ->
                model.overViewCourseModel?.details?.name?.let { name ->
                    val permissions = model.overViewCourseModel?.createdBy?.sharedPermissions
                    intent = CourseResellPermissionsActivity.createIntent(requireContext(), courseId, name, "View Permissions", permissions!!, 0)
                }
                activity.startActivityForResult(intent, 12323)
            }
        }
    }

    fun onAnotherCouponClick() {
        try {
            val map = HashMap<String, Any>()
            map["ACTION"] = "Coupon code another click"
            map["couponCode"] = couponCode.toString()
            AnalyticsTracker2.trackCouponAction(requireContext(), map)
            context?.let { AnalyticsTracker2.trackCouponAction(it, map) }
        } catch (e: Exception) {
            // analytics failures must not block loading coupons
        }
        // Coupons are fetched and the dialog is shown whether or not the analytics call succeeded.
        getPresenter().fetchCouponsList(true, courseId)
        couponDialog?.show()
    }

    fun openFaculties() {
        val intent = Intent(context, StoreFacultiesActivity::class.java)
        intent.putExtra("param_course_id", courseId)
        startActivityForResult(intent, 112)
    }

    fun onLiveClassClick(card: BatchDetailsModel.LiveCard) {
        if (StringUtils.isEnabled(card.isLiveClassEligible)) {
            // Only cta1 is used here. A null deeplink means nothing opens, even for an eligible
            // card.
            val deeplink = card.cta1.deeplink
            if (deeplink != null) {
                val screen = deeplink.screen
                if (screen == "AGORA_LIVE" || screen == "AGORA_NEW") {
                    val intent = DeeplinkHandler.getDeeplinkIntent(requireContext(), deeplink)
                    // Both live screens also get the course name stored by newInstance as the
                    // batch name.
                    startActivity(intent?.putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME")))
                } else {
                    DeeplinkHandler.openDeeplink(requireContext(), deeplink)
                }
            }
        } else {
            // Cards that are not eligible show a dialog instead of navigating.
            showLiveCardDialog(card)
        }
    }

    fun onCouponRetryClick() {
        // The coupon view is reset before the new request, so the old state does not stay on
        // screen.
        resetCouponView()
        getPresenter().fetchCoupons(true, courseId, null)
    }

    fun onResellClick(model: GetOverviewModel.OverViewModel) {
        val map = HashMap<String, Any>()
        map["courseId"] = courseId
        map["courseName"] = model.overViewCourseModel?.details?.name.toString()
        AnalyticsTracker2.trackResellClick(requireActivity(), map)
        // If the dialog has not been created, the click is only tracked and nothing is shown.
        bottomSheetDialog?.show()
    }


}
