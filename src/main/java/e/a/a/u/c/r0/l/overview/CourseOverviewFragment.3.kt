package e.a.a.u.c.r0.l.overview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.client.main.data.analytics.AnalyticsTracker
import app.client.main.data.analytics.firebase.FirebaseAnalyticsLogger
import app.ui.base.BaseFragment
import app.course.attachments.CourseBaseAdapter
import app.client.main.ui.common.course.detail.overview.adapter.CourseCtaListener
import app.client.main.ui.common.course.detail.overview.adapter.CourseLiveCardListener
import app.client.main.ui.common.helper.StringUtils
import app.client.main.util.AppConstants
import app.client.main.util.DeeplinkHandler
import co.valmera.app.data.model.batch.overview.BatchDetailsModel.LiveCard
import co.valmera.app.data.model.videostore.overview.CouponLabelModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.InstallmentEmblem
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.InstallmentsData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.MetaData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.SocialLinks
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.shield.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import java.util.HashMap
import java.util.Locale

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    CourseBaseAdapter.ContentActionListener, CourseOverviewListener.Listener,
    CourseOverviewAdapterListener.Listener, CouponCallbacks.Listener,
    CourseLiveCardListener.Listener, CourseCtaListener.Listener {

    /**
     * Stays -1 until it is assigned. The coupon handlers pass it to the presenter as it stands.
     */
    @JvmField
    var courseId: Int = -1
    @JvmField
    var courseName: String? = null
    @JvmField
    var overViewModel: OverViewModel? = null
    @JvmField
    var selectedId: String? = null
    @JvmField
    var couponDialog: BottomSheetDialog? = null
    @JvmField
    var bottomSheetDialog: BottomSheetDialog? = null

    companion object Factory {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"

        /**
         * Only the id and name go into the arguments. The name is read back by the live-card
         * handlers and passed on as PARAM_BATCH_NAME.
         */
        fun newInstance(
            courseId: Int,
            enrolled: Boolean,
            courseName: String?
        ): CourseOverviewFragment {
            val args = Bundle()
            val fragment = CourseOverviewFragment()
            args.putInt(PARAM_COURSE_ID, courseId)
            args.putString(PARAM_COURSE_NAME, courseName)
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun onLiveCardClick(liveCard: LiveCard, content: CourseOverviewFragment, view: View) {
            // This card opens cta2, while onLiveCardCtaClick and onLiveCardActionClick open cta.
            // For both live-class screens the intent also carries the course name from the
            // arguments as PARAM_BATCH_NAME. All other screens are opened through openDeeplink.
            if (StringUtils.isEligible(liveCard.isLiveClassEligible)) {
                liveCard.cta2.deeplink?.let {
                    if (it.screen == "AGORA_LIVE" || it.screen == "AGORA_NEW") {
                        content.startActivity(
                            DeeplinkHandler.buildIntent(content.requireContext(), it)?.putExtra(
                                "PARAM_BATCH_NAME",
                                content.arguments?.getString(
                                    PARAM_COURSE_NAME
                                )
                            )
                        )
                    } else {
                        DeeplinkHandler.openDeeplink(content.requireContext(), it)
                    }
                }
            } else {
                content.showLiveCardDialog(liveCard)
            }
        }

        @JvmStatic
        fun dismissCouponDialog(content: CourseOverviewFragment, view: View) {
            content.couponDialog?.dismiss()
        }

        @JvmStatic
        fun showDetailsDialog(content: CourseOverviewFragment, view: View) {
            content.bottomSheetDialog?.show()
        }

        @JvmStatic
        fun onCouponApplyClick(
            couponAction: TextView,
            content: CourseOverviewFragment,
            couponsModel: CourseCouponsModel,
            view: View
        ) {
            // The action depends on the button's current label, compared to the apply and remove
            // strings without regard to case. Any other label does nothing.
            if (couponAction.text.toString()
                    .equals(content.getString(R.string.apply_caps), ignoreCase = true)
            ) {
                // Analytics run inside an empty catch, so a tracking failure never stops the
                // coupon from being applied.
                try {
                    val eventData: HashMap<String, Any> =
                        HashMap()
                    eventData["ACTION"] = "Coupon code apply"
                    eventData["couponCode"] =
                        couponsModel.data?.label?.code.toString()

                    AnalyticsTracker.trackEvent(
                        content.requireActivity(),
                        eventData
                    )
                } catch (e: Exception) {
                }

                // The code goes to the presenter exactly as typed. It is uppercased only after
                // applyCoupon has been called, so moving the uppercase step earlier would change
                // what the presenter receives.
                if (content.couponEditText?.text.toString().isNotBlank()) {
                    content.getPresenter().applyCoupon(
                        content.couponEditText?.text.toString(),
                        content.courseId,
                        content.courseName
                    )
                    content.couponEditText?.let {
                        it.setText(it.text.toString().uppercase(Locale.getDefault()))
                    }

                    // setText moves the cursor back to the start, so the cursor is put back after
                    // the last character.
                    content.couponEditText?.setSelection(content.couponEditText?.text.toString().length)
                } else
                    content.showError(content.getString(R.string.enter_coupon_code))
            } else if (couponAction.text.toString()
                    .equals(content.getString(R.string.remove_caps), ignoreCase = true)
            ) {
                try {
                    val eventData: HashMap<String, Any> =
                        HashMap()
                    eventData["ACTION"] = "Coupon code remove"
                    eventData["couponCode"] =
                        couponsModel.data?.label?.code.toString()

                    AnalyticsTracker.trackEvent(
                        content.requireActivity(),
                        eventData
                    )
                    FirebaseAnalyticsLogger.logEvent(
                        "Course Screen_Coupon Code Removed", eventData,
                        content.requireContext()
                    )
                } catch (e: Exception) {
                }

                couponsModel.data?.label?.let {
                    // Removing needs both the code and the redeem id. If either one is null,
                    // nothing happens and the field is left as it is.
                    if (it.code != null && it.redeemId != null) {
                        content.getPresenter().removeCoupon(it.code!!, it.redeemId!!)

                        content.couponEditText?.let {
                            it.setText(it.text.toString().uppercase(Locale.getDefault()))
                        }

                        content.couponEditText?.setSelection(content.couponEditText?.text.toString().length)
                    }
                }
            }
        }

        @JvmStatic
        fun onCouponActionClick(
            couponAction: String,
            content: CourseOverviewFragment,
            model: CouponLabelModel?,
            view: View
        ) {
            // Any action other than remove is treated as "view all". It loads the coupons with
            // true and then shows the coupon dialog.
            if (couponAction.equals(content.getString(R.string.remove_caps), ignoreCase = true)) {
                try {
                    val eventData: HashMap<String, Any> =
                        HashMap()
                    eventData["ACTION"] = "Coupon code remove"

                    AnalyticsTracker.trackEvent(
                        content.requireActivity(),
                        eventData
                    )
                    FirebaseAnalyticsLogger.logEvent(
                        "Course Screen_Coupon Code Removed", eventData,
                        content.requireContext()
                    )
                } catch (e: Exception) {
                }

                model?.let {
                    // The label's text is used as the coupon code for removal, and both text and
                    // redeem id must be non-null.
                    if (it.text != null && it.redeemId != null) {
                        content.getPresenter().removeCoupon(it.text!!, it.redeemId!!)
                    }
                }
            } else {
                try {
                    val eventData: HashMap<String, Any> =
                        HashMap()
                    eventData["ACTION"] = "Coupon code View all"

                    AnalyticsTracker.trackEvent(
                        content.requireActivity(),
                        eventData
                    )
                    FirebaseAnalyticsLogger.logEvent(
                        "Course Screen_Coupon Code Viewed", eventData,
                        content.requireContext()
                    )
                } catch (e: Exception) {
                }
                content.getPresenter().loadCoupons(true, content.courseId)
                content.couponDialog?.show()
            }
        }

        @JvmStatic
        fun dismissPaymentDialog(content: CourseOverviewFragment, view: View) {
            content.getCouponDialog()?.dismiss()
        }

        @JvmStatic
        fun showPaymentDialog(content: CourseOverviewFragment, view: View) {
            content.bottomSheetDialog?.show()
        }

        @JvmStatic
        fun reloadIfNeeded(content: CourseOverviewFragment) {
            // Reloads only while the swipe refresh is not idle.
            if (!content.isSwipeRefreshIdle()) {
                content.reloadContent()
            }
        }

        @JvmStatic
        fun openAddressEditor(content: CourseOverviewFragment, view: View) {
            val intent = Intent(content.requireContext(), EditDeleteAddressActivity::class.java)
            // The states are sent as Gson JSON under STATE_ADDRESS, and only when they are
            // present. Without them the editor starts with no extra.
            content.overViewModel?.overViewCourseModel?.states?.let {
                intent.putExtra(
                    "STATE_ADDRESS",
                    Gson().toJson(content.overViewModel?.overViewCourseModel?.states)
                )
            }
            // The result comes back to onActivityResult with request code 122, so this value and
            // the check that handles it must agree.
            content.startActivityForResult(intent, 122)
        }

        @JvmStatic
        fun updateJoinButtons(
            btnBookNow: TextView,
            canClickOn: TextView,
            container: CourseOverviewFragment
        ) {
            // Both views are made visible before their text is chosen.
            btnBookNow.visibility = View.VISIBLE
            canClickOn.visibility = View.VISIBLE

            // Join takes priority over go live. If neither applies, both views stay visible with
            // whatever text they already had.
            if (container.getPresenter().canJoinNow()) {
                btnBookNow.text = container.getString(R.string.join_now).uppercase(Locale.getDefault())
                canClickOn.text = container.getString(R.string.click_on_join_now)

            } else if (container.getPresenter().canGoLive()) {
                btnBookNow.text = container.getString(R.string.go_live).uppercase(Locale.getDefault())
                canClickOn.text = container.getString(R.string.click_on_go_live)
            }
        }

        @JvmStatic
        fun onInstallmentEmblemClick(
            emblem: InstallmentEmblem?,
            container: CourseOverviewFragment,
            view: View
        ) {
            // A null emblem or deeplink makes the click a no-op.
            emblem?.let {
                it.deeplink?.let {
                    DeeplinkHandler.handleDeeplink(container.requireContext(), it, null)
                }
            }
        }

        @JvmStatic
        fun showSummaryDialog(container: CourseOverviewFragment, view: View) {
            container.bottomSheetDialog?.show()
        }

        @JvmStatic
        fun dismissInfoDialog(container: CourseOverviewFragment, view: View) {
            container.bottomSheetDialog?.dismiss()
        }

        @JvmStatic
        fun onReceiptClick(
            container: CourseOverviewFragment,
            it: OverViewModel,
            view: View
        ) {

            // The course event is logged before the download starts. A missing course name is
            // logged as "null", and courseStatus is added only when a status label exists.
            val eventData: HashMap<String, Any> =
                HashMap()
            eventData["courseId"] = container.courseId
            eventData["courseName"] =
                it.overViewCourseModel?.details?.name.toString()
            container.getStatusLabel()?.let {
                eventData["courseStatus"] = it
            }
            AnalyticsTracker.trackCourseEvent(container.requireActivity(), eventData)
            container.downloadReceipt(it.overViewCourseModel?.paymentSummary?.receiptUrl)
        }

        @JvmStatic
        fun onLiveCardCtaClick(
            liveCard: LiveCard,
            content: CourseOverviewFragment,
            view: View
        ) {
            if (StringUtils.isEligible(liveCard.isLiveClassEligible)) {
                liveCard.cta.deeplink?.let {
                    // When the CTA marks an existing session, the flag is written into paramThree
                    // on the deeplink object itself. The live card keeps that change, so later
                    // clicks on the same card also see it.
                    if (liveCard.cta.isExistingSession == AppConstants.YesNo.YES.value) {
                        it.paramThree = liveCard.cta.isExistingSession.toString()
                    }
                }

                liveCard.cta.deeplink?.let {
                    if (it.screen == "AGORA_LIVE"
                        || it.screen == "AGORA_NEW"
                    ) {
                        content.startActivity(
                            DeeplinkHandler.buildIntent(content.requireContext(), it)?.putExtra(
                                "PARAM_BATCH_NAME",
                                content.arguments?.getString(
                                    PARAM_COURSE_NAME
                                )
                            )
                        )
                    } else {
                        DeeplinkHandler.openDeeplink(content.requireContext(), it)
                    }
                }
            } else {
                content.showLiveCardDialog(liveCard)
            }
        }

        @JvmStatic
        fun onPaidInstallmentClick(
            it: OverViewModel,
            container: CourseOverviewFragment,
            view: View
        ) {
            // Does nothing unless every link up to the paid-installment button's deeplink is
            // present.
            it.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.deeplink?.let {
                DeeplinkHandler.handleDeeplink(container.requireContext(), it, null)
            }
        }

        @JvmStatic
        fun onLiveCardActionClick(
            liveCard: LiveCard,
            container: CourseOverviewFragment,
            view: View
        ) {
            // With no CTA, nothing happens, not even the ineligibility dialog. That dialog is
            // shown only when a CTA exists.
            liveCard.cta?.let {
                if (StringUtils.isEligible(liveCard.isLiveClassEligible)) {
                    it.deeplink?.let {
                        if (it.screen == "AGORA_LIVE" || it.screen == "AGORA_NEW") {
                            container.startActivity(
                                DeeplinkHandler.buildIntent(container.requireContext(), it)?.putExtra(
                                    "PARAM_BATCH_NAME",
                                    container.arguments?.getString(
                                        PARAM_COURSE_NAME
                                    )
                                )
                            )
                        } else {
                            DeeplinkHandler.openDeeplink(container.requireContext(), it)
                        }
                    }
                } else {
                    container.showLiveCardDialog(liveCard)
                }
            }
        }

        @JvmStatic
        fun onInstallmentsDataClick(
            data: InstallmentsData?,
            container: CourseOverviewFragment,
            view: View
        ) {
            // A null data object or deeplink makes the click a no-op.
            data?.let {
                it.deeplink?.let {
                    DeeplinkHandler.handleDeeplink(container.requireContext(), it, null)
                }
            }
        }
    }

    interface Listener {
        fun dismissSheet()

        fun hideBottomSheet()

        fun onCourseNameChanged(courseNameValue: String)

        fun onCourseIdChanged(courseId: Int?)

        fun hideContent()

        fun showOverview(metaData: MetaData, overViewCourseModel: OverViewModel)

        fun hideContent2()

        fun setLoading(loading: Boolean)

        fun showMessage(message: String, positive: Boolean)

        fun onActivityResultMessage(requestCode: Int, msg: String)

        fun onCourseLoaded()

        fun setCouponApplied(applied: Boolean)

        fun showStates(states: States?)

        fun getCourseId(): Long

        fun onErrorMessage(error: String)

        fun showSocialLinks(mdata: SocialLinks?)

        fun onAmountUpdated(amount: Long)

        fun onBackPressed()

        fun clearCoupon()
    }

    @JvmField
    var freeContentAdapter: CourseLiveCardListener? = null

    @JvmField
    var titleView: TextView? = null

    @JvmField
    var priceAdapter: PriceDetailsAdapter? = null

    @JvmField
    var couponEditText: EditText? = null

    @JvmField
    var presenter2: CourseOverviewAdapterListener? = null

    @JvmField
    var bottomSheetDialog3: BottomSheetDialog? = null

    @JvmField
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    @JvmField
    var bottomSheetView: View? = null
}
