/*
 * Renders one store course's overview screen and turns each tap on it into navigation, presenter
 * requests or calls to the host activity. The host must implement CourseOverviewListener, which
 * onAttach enforces. onCreateView runs initViews, which binds views, injects the presenter and
 * attaches it; onViewCreated then reads the course id, subscribes to two app-wide event streams
 * and wires the static lists. The presenter answers through the CourseOverviewView overrides:
 * renderOverview binds the whole model and starts coupon loading, while renderCoupons,
 * onCourseCouponsLoaded and onPriceDetailsLoaded fill the coupon strip and price rows. Click
 * handling is split between member methods and companion functions that take the fragment as an
 * argument; both share mutable fields such as overViewModel, couponCode, addressMode and the
 * reused bottomSheetDialog, so the latest render and the latest sheet decide what a later tap acts
 * on.
 */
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
import co.shield.kyvjj.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import co.shield.kyvjj.R.id as ViewIds
import app.data.DataManager
import app.analytics.events.AnalyticsTracker2
import app.client.core.data.analytics.firebase.FirebaseAnalyticsLogger
import app.client.core.data.analytics.uxcam.UxCamSingleton
import app.ui.base.BaseFragment
import app.course.attachments.CourseBaseAdapter
import app.ui.common.utils.StringUtils
import app.ui.common.di.component.AppComponent
import app.client.core.utils.ChatDateFormatter
import main.app.core.util.EventUtils
import javax.inject.Inject
import android.animation.ValueAnimator
import app.utils.AppConstants
import app.utils.CallUtils
import app.utils.DeeplinkHandler
import app.utils.events.BooleanEvent
import co.valmera.app.data.model.chatV2.events.BaseSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import client.app.core.data.analytics.AnalyticsTracker
import co.valmera.app.data.model.batch.overview.BatchDetailsModel.LiveCard
import co.valmera.app.data.model.videostore.overview.CouponLabelModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.InstallmentEmblem
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.InstallmentsData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.MetaData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.SocialLinks
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import java.util.HashMap
import java.util.Locale
import android.Manifest
import android.graphics.Paint
import android.widget.Button
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.client.core.utils.ViewUtils
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.overview.PriceBreakupModel
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import android.net.Uri
import android.os.Parcelable
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.custom.HeightWrappingViewPager
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import app.client.core.ui.common.utils.dialog.ConfirmationDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import android.content.Context
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.ResalePricingModel
import app.client.core.utils.SourceTypeUtils
import android.annotation.SuppressLint
import android.graphics.Color
import android.text.Annotation
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View.GONE
import android.view.View.VISIBLE
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import com.app.main.ui.screens.extensions.hasText
import com.app.main.ui.screens.extensions.isFlagSet
import com.app.main.ui.screens.extensions.toVisibility
import app.utils.DateUtils
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import app.client.core.ui.common.utils.decoration.SpacingItemDecoration
import app.client.core.ui.common.store.course.overview.coupons.CouponItem
import app.client.core.ui.common.store.course.overview.coupons.CouponItemAdapter
import java.util.ArrayList
import android.app.Dialog
import android.os.Handler
import app.core.main.ui.screens.dialogs.success.SuccessDialog
import app.utils.AppConstants.YesNo.YES
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import java.util.Calendar
import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import butterknife.ButterKnife
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import com.tutoring.app.ui.feature.store.course.overview.coupons.CouponAdapter
import kotlinx.android.synthetic.main.fragment_online_overview.*
import app.core.main.util.EventLogger
import app.client.core.ui.common.offline.download.isDownloaded
import app.client.core.ui.common.offline.download.downloadVideo

/**
 * Hosts the course overview and receives the callbacks from its adapters, coupon list, live cards
 * and CTA cards, so those views never call the presenter directly.
 * Shows a store course's overview, including pricing, installments, content, faculty and actions.
 */
class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
        CourseBaseAdapter.ContentActionListener,
        CourseOverviewListenerAdapter.Listener, CourseOverviewAdapterListener.Listener,
        CouponCallbacks.Listener, CourseLiveCardListener.Listener, CourseCtaListener.Listener {

    /**
     * Set in initViews from the application and null before that. Every download branch in
     * downloadContent that checks the download state reads it, and renderOverview injects it into
     * the free-content adapter each time that adapter is rebuilt.
     */
    private var appComponent: AppComponent? = null

    /**
     * The host activity, captured in onAttach, which throws unless the context implements
     * CourseOverviewListener. Loading state, checkout, sharing, amounts, coupon state and
     * analytics messages go to the host through it, and each call is skipped while it is null.
     */
    private var listener: CourseOverviewListener? = null

    /**
     * Shared slot for most sheets: showTrialPurchaseSheet, showPricingBreakup, showResalePricing,
     * showUpcomingSheet, showRecipientListSheet and showRestrictionsDialog each store a new dialog
     * here. The show and dismiss helpers therefore act on whichever of these sheets was built
     * last, not on a particular one.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    private var contentAdapter: CourseBaseAdapter? = null

    private var selectedItemId: Int? = null

    /**
     * Holds the last value written to it: renderOverview stores the course share URL here when
     * there is one, and onCourseCouponsLoaded overwrites it with the coupon label text, or with an
     * empty string when the code or redeem id is missing. shareCourse and copyCouponCode read
     * whatever is current.
     */
    private var couponCode: String? = null

    /**
     * The model from the latest renderOverview call. Click handlers, getStatusLabel,
     * showPriceDetails, showUpcomingSheet, onBuyClick and the address result in onActivityResult
     * read it, so they act on the last rendered data rather than on a fresh fetch.
     */
    private var overViewModel: GetOverviewModel.OverViewModel? = null

    /**
     * True when metadata.isPurchased equals YesNo.YES; renderOverview sets it on each render, and
     * the share helpers and the change-delivery link read it.
     */
    private var isPurchased: Boolean = false

    private var shareMessage: String? = null

    private var courseName: String? = null

    private var currentPosition: Int = 0

    /**
     * Becomes true when coupon data arrives in onCourseCouponsLoaded and is not reset anywhere in
     * this class; its value is sent with each showMessage call to the host.
     */
    private var couponApplied: Boolean = false

    /**
     * Content waiting for storage permission: onDownloadClicked stores it before asking with
     * request code 72, and onPermissionResult starts its download through the adapter once the
     * permission is granted.
     */
    private var contentModel: ContentBaseModel? = null

    private var selectedContentModel: ContentBaseModel? = null

    private var publishAllowed: Boolean? = null

    /**
     * Created only inside showUpcomingSheet. showUpcomingLive checks isInitialized before touching
     * it; onToggleChanged does not check, and is reached only from the switch inside that same
     * sheet, after the bar exists.
     */
    private lateinit var upcomingProgressBar: ProgressBar

    /**
     * Set to true by setLoaded after each fetchOverview call that reaches the presenter.
     */
    private var isDataLoaded: Boolean = false

    /**
     * Read once from the host activity's intent in onViewCreated and added as clickSource to the
     * course-click event in renderOverview when it has text.
     */
    private var clickSource: String? = null

    /**
     * Injected in initViews through activityComponent. fetchOverview checks isInitialized and does
     * nothing until injection has run.
     */
    @Inject
    internal lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>

    @Inject
    lateinit var uxCamSingleton: UxCamSingleton

    @Inject
    lateinit var dataManager: DataManager

    private var courseBottomSheet: BottomSheetDialog? = null

    private var liveBottomSheet: BottomSheetDialog? = null

    /**
     * The four coupon views are bound by showCouponSheet to its latest sheet. renderCoupons fills
     * them for tutors, and onCouponApplyClick reads the typed code from couponEditText.
     */
    private var couponContainer: LinearLayout? = null

    private var couponTextView: TextView? = null

    private var couponEditText: EditText? = null

    private var couponErrorView: TextView? = null

    /**
     * Read together by onShowDetailsSheetClick, which shows the dialog, expands it and then sets
     * the peek height to 0; each call is skipped while the field is null.
     */
    private var detailsBottomSheet: BottomSheetDialog? = null

    private var detailsSheetBehavior: BottomSheetBehavior<*>? = null

    private var detailsSheetView: View? = null

    private var selectedState: GetOverviewModel.States? = null

    /**
     * Stays -1 until onViewCreated reads PARAM_COURSE_ID from the arguments. Presenter calls,
     * intent extras and analytics events all take the course id from this field.
     */
    private var courseId: Int = -1

    /**
     * True only for the first fetchOverview: that call tells the presenter and listener.setLoading
     * it is a first load, and fetchOverview clears it so every later reload passes false.
     */
    private var isFirstLoad: Boolean = true

    /**
     * Delivery address id. It starts at -1, is cleared to null on each renderOverview and then set
     * from userShipmentAddress.deliveryAddressId for students. The address screens return
     * ADDRESS_ID through onActivityResult, read with -1 as the default. It selects the add or edit
     * address screen and, when StringUtils.isValid accepts it, handleCheckout sends it to the
     * host.
     */
    private var addressMode: Int? = -1

    /**
     * Free-content list adapter, rebuilt by renderOverview when the model has free content.
     * Download socket events redraw it, and onDownloadClicked and the storage permission result
     * start downloads through it.
     */
    var adapter: CourseBaseAdapter? = null

    /**
     * Built in setupBottomSheet during onViewCreated; closeOverviewDialog and dismissAll close it.
     */
    var resellerCouponsSheet: BottomSheetDialog? = null

    /**
     * Passed to the presenter with each fetchOverview. It stays null until onEventUpdate receives
     * a BooleanEvent with a value, which sets it to YesNo.YES or NO before reloading.
     */
    var enabledFlag: Int? = null

    @JvmField
    var selectedId: String? = null

    /**
     * The coupon sheet. setupCouponSection builds it through showCouponsDialog for students and
     * through showCouponSheet for tutors, so its layout depends on the user type. renderCoupons
     * only updates couponSheetAdapter while this field is non-null.
     */
    @JvmField
    var couponDialog: BottomSheetDialog? = null

    /**
     * Adapter of upcoming_view_pager, created in onViewCreated with the session user type;
     * renderOverview passes it the upcoming classes together with isPurchased.
     */
    @JvmField
    var freeContentAdapter: CourseLiveCardListener? = null

    /**
     * Apply or remove label in the sheet built by showCouponSheet; its current text decides in
     * onCouponApplyClick whether a tap applies or removes a coupon.
     */
    @JvmField
    var titleView: TextView? = null

    /**
     * List adapter of the latest showCouponSheet sheet. It starts empty; renderCoupons replaces
     * its items on the first page and appends on later pages, only while couponDialog is non-null.
     */
    @JvmField
    var couponSheetAdapter: CourseOverviewAdapterListener? = null

    /**
     * Both come from setupBottomSheet: the inflated reseller-coupon layout, and the behavior of
     * its parent container, which is put in the hidden state.
     */
    @JvmField
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    @JvmField
    var bottomSheetView: View? = null

    private var optionsSheetDialog: BottomSheetDialog? = null

    private var detailsSheetDialog: BottomSheetDialog? = null

    private var statesSheetDialog: BottomSheetDialog? = null

    private var inputEditText: EditText? = null

    private var messageTextView: TextView? = null

    /**
     * Created by setupFooterAdapter for rv_footer; renderOverview gives it cardData, and
     * onCourseListUpdated forwards progress updates for a single course.
     */
    private var footerAdapter: FooterAdapter? = null

    /**
     * State chosen for purchase; setSelectedState writes it, and renderOverview overwrites it with
     * the presenter's saved state on every render.
     */
    private var courseStates: GetOverviewModel.States? = null

    /**
     * Holds the two app-wide subscriptions made in onViewCreated; onDestroy disposes it.
     */
    private var disposables: CompositeDisposable? = null

    /**
     * Adapter of rv_faculties holding the co-owner list; renderOverview clears and refills it each
     * time coownerList is present.
     */
    private var facultyAdapter: CouponCallbacks? = null

    /**
     * Shows every price row except the last, which is bound to the amount-payable text views
     * instead. renderOverview creates a new one, over an empty list, whenever there is no payment
     * summary.
     */
    private var priceAdapter: PriceAdapter? = null

    /**
     * Created in showUpcomingSheet. showUpcomingLive checks isInitialized first, so upcoming
     * results that arrive before the sheet has been opened are not shown.
     */
    private lateinit var upcomingBottomSheetLiveAdapter: CourseCtaListener

    /**
     * Redeem id of the applied coupon, taken from the label in onCourseCouponsLoaded; set to an
     * empty string when the code or the redeem id is missing.
     */
    var redeemId: String? = null

    /**
     * 1 when onCourseCouponsLoaded found both a redeem id and a code, else 0. It goes to the host
     * through onActivityResultMessage there and again in handleCheckout when a coupon is applied.
     */
    var couponState: Int = 0

    /**
     * Closed by onCouponRedeemed when a removal reports a message, and by dismissAll.
     */
    var bottomSheetDialog2: BottomSheetDialog? = null

    var courseOverviewListener: CourseOverviewListener? = null

    var couponMessage: String? = null

  /**
   * Passed as the message in handleCheckout when checkout runs with isCouponApplied set.
   */
  private var checkoutMessage: String? = null

  /**
   * Together with pendingSaveAllowed, remembers the content whose attempt waits for storage
   * permission under request code 73; onPermissionResult resumes it only when both are non-null.
   */
  private var testContent: ContentBaseModel? = null

  /**
   * Horizontal coupon strip adapter that setupCouponSection creates for students; renderCoupons
   * sets or appends coupons through it.
   */
  private var couponAdapter: CourseOverviewListenerAdapter? = null

    var pendingSaveAllowed: Boolean? = null

    /**
     * Set in onPause so that the next onResume reloads. It starts false, so the first resume after
     * creation does not reload.
     */
    var isPaused = false

    /**
     * Gives the companion handlers and other callers the injected presenter.
     */
    fun getPresenter() = presenter

    /**
     * The companion functions serve as static click handlers: each takes the fragment, or the
     * sheet, as an argument and, because a companion sits inside the class, reads and writes its
     * private fields directly.
     */
    companion object Factory {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"


        /**
         * Stores the course id and name in the arguments under the same keys as PARAM_COURSE_ID
         * and PARAM_COURSE_NAME. onViewCreated reads the id back, and the live handlers pass the
         * name on as PARAM_BATCH_NAME.
         */
        @JvmStatic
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

        /**
         * Each step is skipped while its field is null. The dialog is shown first, then its
         * behavior is set to expanded and its peek height to 0.
         */
        @JvmStatic
        fun onShowDetailsSheetClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.detailsBottomSheet?.show()
            fragment.detailsSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            fragment.detailsSheetBehavior?.peekHeight = 0
        }

        @JvmStatic
        fun onOpenContentClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.openCourseContent()
        }

        /**
         * Forwards to the host; renderOverview binds it to the tutor's set-selling-price button.
         */
        @JvmStatic
        fun onActionButtonClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.listener?.onActionClick()
        }

        /**
         * Closes the dialog passed in rather than a field, so it closes the local dialog that
         * showLiveCardDialog builds.
         */
        @JvmStatic
        fun onSheetCloseClick(bottomSheetDialog: BottomSheetDialog, view: View?) {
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

        /**
         * The same button reads recharge or OK depending on showRechargeButton. Only the value 1
         * opens the SMS recharge screen with the live extra set to true; the sheet closes in both
         * cases.
         */
        @JvmStatic
        fun onRechargeClick(
                liveCard: BatchDetailsModel.LiveCard,
                fragment: CourseOverviewFragment,
                bottomSheetDialog: BottomSheetDialog,
                view: View?
        ) {
            if (liveCard.showRechargeButton == 1) {
                val intent = Intent(fragment.requireContext(), SmsRechargeActivity::class.java).putExtra("live", true)
                fragment.startActivity(intent)
            }
            bottomSheetDialog.dismiss()
        }

        /**
         * position reaches handleCheckout as its state. renderOverview passes shouldSignUp, that
         * is showSignUp or -1, both directly and through showTrialPurchaseSheet's index, so
         * StringUtils.requiresLogin decides from that value whether login or checkout follows.
         */
        @JvmStatic
        fun onBuyConfirmClick(fragment: CourseOverviewFragment, position: Int, view: View?) {
            // Courses with physical delivery ask for an address before checkout
            if (StringUtils.isTrue(fragment.overViewModel?.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled())) {
                // StringUtils.isUnset(addressMode) selects the add-address screen; any other
                // address id opens the edit and delete screen.
                val intent = Intent(
                        fragment.requireContext(),
                        if (StringUtils.isUnset(fragment.addressMode)) AddAddressActivity::class.java
                        else EditDeleteAddressActivity::class.java
                )
                if (fragment.overViewModel?.overViewCourseModel?.states != null) {
                    // The available states go to the address screen as JSON, and only when the
                    // model has them.
                    intent.putExtra("STATE_ADDRESS", Gson().toJson(fragment.overViewModel?.overViewCourseModel?.states))
                }
                intent.putExtra("IS_BUY_PROCESS", true)
                // Request code 123 returns to onActivityResult: an OK result stores ADDRESS_ID and
                // calls handleCheckout with showSignUp, and a cancel reloads the overview instead.
                fragment.startActivityForResult(intent, 123)
                return
            }
            // Courses without physical delivery skip the address step: the shared sheet is closed
            // and checkout starts with isCouponApplied true, so the host also receives couponState
            // and checkoutMessage.
            fragment.bottomSheetDialog?.dismiss()
            fragment.handleCheckout(position, true)
        }

        /**
         * Logs the share under role-specific event names, with students also logged to Firebase,
         * then passes the course share URL, or an empty string when there is none, to
         * ChatDateFormatter.share. renderOverview binds it to ll_share_course.
         */
        @JvmStatic
        fun onShareClick(
                fragment: CourseOverviewFragment,
                model: GetOverviewModel.OverViewModel?,
                view: View?
        ) {
            val map = HashMap<String, Any>()
            map["shareFrom"] = "Default Share"
            map["courseId"] = fragment.courseId
            map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
            fragment.getStatusLabel()?.let { map["courseStatus"] = it }
            if (fragment.presenter.isStudent()) {
                EventUtils.logStudentEvent(fragment.requireContext(), "Share course click student")
                FirebaseAnalyticsLogger.logEvent("Course Screen_Course Share Click", map, fragment.requireContext())
            } else if (fragment.presenter.isTutor()) {
                EventUtils.logTutorEvent(fragment.requireContext(), "Share course click tutor")
            }
            AnalyticsTracker2.logCourseShare(fragment.requireActivity(), map)
            ChatDateFormatter.getInstance().share(
                    fragment.requireContext(),
                    model?.overViewCourseModel?.details?.shareUrl ?: "",
                    null
            )
        }

        /**
         * Logs the click before checking anything, then adds the course only if the reseller T&C
         * checkbox is ticked; otherwise a toast asks the user to agree. renderOverview ticks that
         * box when it builds the resale T&C link.
         */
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
            if ((fragment.view?.findViewById<View>(ViewIds.cb_resale_t_c) as CheckBox).isChecked) {
                fragment.presenter.addToMyCourses(fragment.courseId)
            } else {
                fragment.showToast(fragment.getString(R.string.agree_terms_conditions))
            }
        }

        /**
         * A missing metadata id falls back to -1 and a missing name to an empty string when
         * building the recommend screen intent; tutors reach this from llRecommendCourse.
         */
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

        /**
         * Guests are sent to login. Otherwise the label is switched before the toggle: a collapsed
         * description gets the read-less text because toggle then expands it, and an expanded one
         * gets read-more before it collapses.
         */
        @JvmStatic
        fun onReadMoreClick(isGuest: Int, fragment: CourseOverviewFragment, view: View?) {
            if (StringUtils.isTrue(isGuest)) {
                fragment.openLoginDeeplink("Read More Click")
            } else {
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

        /**
         * Shows the host's social-links picker when toShowShareObjects is true and links exist;
         * otherwise it shares through shareCourse, which only shares when couponCode has text.
         */
        @JvmStatic
        fun onSocialShareClick(
                model: GetOverviewModel.OverViewModel?,
                fragment: CourseOverviewFragment,
                view: View?
        ) {
            if (StringUtils.isTrue(model?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                model?.overViewCourseModel?.socialLinks?.let { fragment.listener?.showSocialLinks(it) }
            } else {
                fragment.shareCourse(model?.overViewCourseModel?.details?.name.toString())
            }
        }

        /**
         * Guests get the login deeplink only; others log the like and ask the presenter to flip
         * it. Example: isLiked() of 0 sends 1 and isLiked() of 1 sends 0. The button is redrawn
         * later when the presenter calls onLikeChanged.
         */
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
                fragment.presenter.likeCourse(fragment.courseId, 1 - metaData.isLiked())
            }
            // A guest only gets the login deeplink; the message is for a student who liked it.
            if (!StringUtils.isTrue(isGuest) && fragment.presenter.isStudent()) {
                fragment.listener?.showMessage("liked_course", fragment.couponApplied)
            }
        }

        @JvmStatic
        fun onSheetBackClick(fragment: CourseOverviewFragment, view: View?) {
            fragment.bottomSheetDialog?.dismiss()
        }

        /**
         * Guests get no response here, unlike onAllContentClick, which sends them to login;
         * renderOverview binds this to ll_resources.
         */
        @JvmStatic
        fun onContentClick(isGuest: Int, fragment: CourseOverviewFragment, view: View?) {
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

        /**
         * Shows the upcoming sheet's progress bar and asks the presenter to save the checked
         * state; showUpcomingLive hides the bar when a list arrives.
         */
        @JvmStatic
        fun onToggleChanged(fragment: CourseOverviewFragment, button: CompoundButton?, isChecked: Boolean) {
            fragment.upcomingProgressBar.visibility = View.VISIBLE
            fragment.presenter.updateCourseSetting(true, fragment.courseId, isChecked)
        }



        /**
         * Bound to the schedule button, cta2, of the new live card. Eligible users follow its
         * deeplink: the two Agora screens start through an intent carrying the course name as
         * PARAM_BATCH_NAME, and any other screen goes through openDeeplink. Ineligible users see
         * the eligibility sheet from showLiveCardDialog.
         */
        @JvmStatic
        fun onLiveCardClick(liveCard: LiveCard, content: CourseOverviewFragment, view: View) {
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

        /**
         * Shows whatever bottomSheetDialog holds at tap time; renderOverview binds it right after
         * showResalePricing has stored the resale sheet there.
         */
        @JvmStatic
        fun showDetailsDialog(content: CourseOverviewFragment, view: View) {
            content.bottomSheetDialog?.show()
        }

        /**
         * The label text of couponAction decides the action: it is compared, ignoring case, with
         * the apply and remove strings, and any other text does nothing. Analytics failures are
         * caught and ignored so they never stop the coupon request.
         */
        @JvmStatic
        fun onCouponApplyClick(
            couponAction: TextView,
            content: CourseOverviewFragment,
            couponsModel: CourseCouponsModel,
            view: View
        ) {
            if (couponAction.text.toString()
                    .equals(content.getString(R.string.apply_caps), ignoreCase = true)
            ) {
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

                // A blank field only shows a toast. The presenter receives the text as typed; the
                // field is upper-cased only afterwards, and the cursor is moved to the end because
                // setText resets the selection.
                if (content.couponEditText?.text.toString().isNotBlank()) {
                    content.getPresenter().applyCoupon(
                        content.couponEditText?.text.toString(),
                        content.courseId,
                        content.courseName
                    )
                    content.couponEditText?.let {
                        it.setText(it.text.toString().uppercase(Locale.getDefault()))
                    }

                    content.couponEditText?.setSelection(content.couponEditText?.text.toString().length)
                } else
                    content.showToast(content.getString(R.string.enter_coupon_code))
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

                // Removal needs both the code and the redeem id from the label; if either is null,
                // nothing is sent and the field is left alone.
                couponsModel.data?.label?.let {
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

        /**
         * Here the action is a plain string. The remove text removes the coupon, using the label
         * text as the code; any other text counts as view all, which fetches the first coupon page
         * and shows couponDialog.
         */
        @JvmStatic
        fun onCouponActionClick(
            couponAction: String,
            content: CourseOverviewFragment,
            model: CouponLabelModel?,
            view: View
        ) {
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
                content.getPresenter().fetchCoupons(true, content.courseId)
                content.couponDialog?.show()
            }
        }

        /**
         * Closes couponDialog through getCouponDialog.
         */
        @JvmStatic
        fun dismissPaymentDialog(content: CourseOverviewFragment, view: View) {
            content.getCouponDialog()?.dismiss()
        }

        @JvmStatic
        fun showPaymentDialog(content: CourseOverviewFragment, view: View) {
            content.bottomSheetDialog?.show()
        }

        /**
         * Bound as the swipe refresh listener. The gesture has already set the layout to
         * refreshing, so isSwipeRefreshIdle returns false and the overview reloads; a missing
         * swipe layout also counts as not idle and reloads.
         */
        @JvmStatic
        fun reloadIfNeeded(content: CourseOverviewFragment) {
            if (!content.isSwipeRefreshIdle()) {
                content.reloadOverview()
            }
        }

        /**
         * Always opens the edit and delete screen with request code 122; an OK result stores
         * ADDRESS_ID and reloads, and a cancel reloads. onViewCreated binds it to the
         * change-delivery text and the state row.
         */
        @JvmStatic
        fun openAddressEditor(content: CourseOverviewFragment, view: View) {
            val intent = Intent(content.requireContext(), EditDeleteAddressActivity::class.java)
            content.overViewModel?.overViewCourseModel?.states?.let {
                intent.putExtra(
                    "STATE_ADDRESS",
                    Gson().toJson(content.overViewModel?.overViewCourseModel?.states)
                )
            }
            content.startActivityForResult(intent, 122)
        }

        /**
         * Both views become visible even when neither presenter check passes, and then their texts
         * stay as they were. bindLiveStream passes its go-live button and live text view here once
         * the scheduled start time is reached.
         */
        @JvmStatic
        fun updateJoinButtons(
            btnBookNow: TextView,
            canClickOn: TextView,
            container: CourseOverviewFragment
        ) {
            btnBookNow.visibility = View.VISIBLE
            canClickOn.visibility = View.VISIBLE

            if (container.getPresenter().canJoinNow()) {
                btnBookNow.text = container.getString(R.string.join_now).uppercase(Locale.getDefault())
                canClickOn.text = container.getString(R.string.click_on_join_now)

            } else if (container.getPresenter().canGoLive()) {
                btnBookNow.text = container.getString(R.string.go_live).uppercase(Locale.getDefault())
                canClickOn.text = container.getString(R.string.click_on_go_live)
            }
        }

        /**
         * A null emblem or a null deeplink does nothing.
         */
        @JvmStatic
        fun onInstallmentEmblemClick(
            emblem: InstallmentEmblem?,
            container: CourseOverviewFragment,
            view: View
        ) {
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

        /**
         * Logs the course event, then hands the payment summary's receipt URL to downloadReceipt,
         * which shows a toast when the URL is empty.
         */
        @JvmStatic
        fun onReceiptClick(
            container: CourseOverviewFragment,
            it: OverViewModel,
            view: View
        ) {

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

        /**
         * Bound to the go-live button of the older live card. When the CTA's isExistingSession
         * equals YesNo.YES, that value is written into the deeplink's paramThree before routing,
         * which changes the card's deeplink object for later taps as well. Routing and the
         * ineligible case match onLiveCardClick.
         */
        @JvmStatic
        fun onLiveCardCtaClick(
            liveCard: LiveCard,
            content: CourseOverviewFragment,
            view: View
        ) {
            if (StringUtils.isEligible(liveCard.isLiveClassEligible)) {
                liveCard.cta.deeplink?.let {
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

        /**
         * Follows the deeplink of the paid installment summary button; a missing link at any level
         * does nothing.
         */
        @JvmStatic
        fun onPaidInstallmentClick(
            it: OverViewModel,
            container: CourseOverviewFragment,
            view: View
        ) {
            it.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.deeplink?.let {
                DeeplinkHandler.handleDeeplink(container.requireContext(), it, null)
            }
        }

        /**
         * Bound to the whole older live card. A null cta does nothing; otherwise it routes like
         * onLiveCardCtaClick, but without the existing-session step.
         */
        @JvmStatic
        fun onLiveCardActionClick(
            liveCard: LiveCard,
            container: CourseOverviewFragment,
            view: View
        ) {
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

        /**
         * A null data object or a null deeplink does nothing.
         */
        @JvmStatic
        fun onInstallmentsDataClick(
            data: InstallmentsData?,
            container: CourseOverviewFragment,
            view: View
        ) {
            data?.let {
                it.deeplink?.let {
                    DeeplinkHandler.handleDeeplink(container.requireContext(), it, null)
                }
            }
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this, and each call is made
     * through the nullable listener field.
     */
    interface CourseOverviewListener {
        fun setLoading(loading: Boolean)
        fun showStates(states: GetOverviewModel.States?)
        fun showMessage(message: String?, enabled: Boolean)
        fun openAllContent()
        fun onActionClick()
        fun onActivityResultMessage(resultCode: Int, message: String?)
        fun hideContent()
        fun showOverview(metaData: GetOverviewModel.MetaData?, overViewModel: GetOverviewModel.OverViewModel?)
        fun onCourseNameChanged(courseName: String?)
        fun hideBottomSheet()
        fun onCourseIdChanged(courseId: Int?)
        fun publishCourse()
        fun showSocialLinks(links: GetOverviewModel.SocialLinks?)
        fun onAmountUpdated(totalAmount: Long)
        fun getCourseId(): Long
        fun setCouponApplied(applied: Boolean)
        fun onErrorMessage(message: String?)
        fun dismissSheet()
        fun onBackPressed()
        fun onCourseLoaded()
        fun proceedToCheckout()
        fun addToMyCourse()
    }

    /**
     * Passed to the coupon-applied SuccessDialog; both callbacks have empty bodies.
     */
    class CouponAppliedCallback : SuccessDialog.SuccessCallback {
        override fun onPrimaryCtaClick(description: String?) {
        }

        override fun onSecondaryCtaClick(description: String?) {
        }
    }

    /**
     * Copies the animator's current float value into the view's rotation; animateFade calls it on
     * each animation frame.
     */
    fun setRotationFromAnimator(view: View, valueAnimator: ValueAnimator) {
        view.rotation = valueAnimator.animatedValue as Float
    }

    /**
     * Tap handler of the zoom card container; it needs both the cta and its deeplink to be
     * non-null.
     */
    fun openLiveCardDeeplink(liveCard: BatchDetailsModel.LiveCard) {
        if (liveCard.cta != null && liveCard.cta?.deeplink != null) {
            DeeplinkHandler.openDeeplink(requireContext(), liveCard.cta.deeplink!!, null)
        }
    }

    /**
     * Start button of the zoom card. It reads cta.deeplink without checking cta itself;
     * bindZoomLiveCard only wires it when cta is non-null.
     */
    fun openCardDeeplink(freeCardModel: BatchDetailsModel.LiveCard) {
        if (freeCardModel.cta.deeplink != null) {
            DeeplinkHandler.openDeeplink(requireContext(), freeCardModel.cta.deeplink!!, null)
        }
    }

    /**
     * Physical-delivery buy flow using StringUtils.isEnabled and isNotSet. With delivery it opens
     * an address screen with request code 123, which continues in onActivityResult; without
     * delivery checkout starts at once with isCouponApplied false.
     */
    fun openAddressIntent(overViewModel: GetOverviewModel.OverViewModel, price: Int) {
        var intent: Intent?
        if (StringUtils.isEnabled(overViewModel.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled)) {
            intent = Intent(requireContext(), if (StringUtils.isNotSet(this.addressMode)) AddAddressActivity::class.java else EditDeleteAddressActivity::class.java)
            if (overViewModel.overViewCourseModel?.states != null) {
                val gson = Gson()
                intent?.putExtra("STATE_ADDRESS", gson.toJson(overViewModel.overViewCourseModel?.states))
            }
            intent?.putExtra("IS_BUY_PROCESS", true)
            startActivityForResult(intent, 123)
            return
        }
        handleCheckout(price, false)
    }

    fun closeOverviewDialog() {
        resellerCouponsSheet?.dismiss()
    }

    /**
     * Receives the course-updates stream from onViewCreated on the main thread. Only a
     * BooleanEvent counts: a non-null value becomes enabledFlag, YES or NO, and the overview
     * reloads; a null value reloads with the previous flag. Other event types are ignored.
     */
    fun onEventUpdate(it: Any?) {
        if (it is BooleanEvent) {
            val newStatus = it.getValue()
            newStatus?.let {
                this.enabledFlag = if (it) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value
            }
           reloadOverview()
        }
    }

    /**
     * A DownloadSocketEvent with an id, or an update that is not a deletion, only redraws the
     * free-content list. A deletion refetches the overview, and any exception from that is logged
     * instead of thrown.
     */
    fun onDownloadSocketEvent(baseSocketEvent: BaseSocketEvent) {
        if(baseSocketEvent is DownloadSocketEvent){
            baseSocketEvent.id?.let{
                adapter?.notifyDataSetChanged()
            }
        }else if(baseSocketEvent is DownloadUpdateSocketEvent){
            if(baseSocketEvent.isDeleted){
                try {
                    reloadOverview()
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

    /**
     * isClickable is the shouldShowHint value computed in renderOverview, so taps on a hidden hint
     * icon are ignored. The sampling hint text becomes the preview section only when sampling is
     * enabled; the restriction texts become the video section.
     */
    fun showVideoRestrictionsIfAllowed(isClickable: Boolean, samplingData: GetOverviewModel.SamplingData?, restrictionModel: GetOverviewModel.VideoRestrictionModel?) {
        if (!isClickable) {
            return
        }
        val hints = ArrayList<String>()
        if (StringUtils.isEnabled(samplingData?.isEnabled) && samplingData != null) {
            samplingData.hintText?.let { hints.add(it) }
        }
        showRecipientListSheet(restrictionModel?.restrictionTexts ?: emptyList(), hints)
    }

    /**
     * Builds the restriction list in a fixed order, views model then duration model, skipping
     * whichever is null; renderOverview makes isClickable true only for students with a disclaimer
     * model.
     */
    fun showDisclaimerIfAllowed(isClickable: Boolean, disclaimerModel: GetOverviewModel.VideoDisclaimerModel?) {
        if (!isClickable) {
            return
        }
        val restrictions = ArrayList<GetOverviewModel.OverviewRestrictionInfoModel>()
        disclaimerModel?.restrictionViewsModel?.let { restrictions.add(it) }
        disclaimerModel?.restrictionDurationModel?.let { restrictions.add(it) }
        showRestrictionsDialog(restrictions)
    }

    /**
     * Checkout without a coupon: handleCheckout receives the price as its state and false for
     * isCouponApplied.
     */
    fun onCheckoutClick(price: Int) {
        handleCheckout(price, false)
    }

    /**
     * Logs under the tutor or student event name depending on whether a tutor is logged in, then
     * dials the creator's phone number through CallUtils.
     */
    fun callReseller(model: GetOverviewModel.OverViewModel) {
        if (getPresenter().isTutorLoggedIn()) {
            AppConstants.trackTutorEvent(requireContext(), "Reseller call click")
        } else {
            AppConstants.trackStudentEvent(requireContext(), "Reseller call click")
        }
        CallUtils.dialPhone(requireContext(), model.overViewCourseModel?.createdBy?.phoneNumber)
    }

    /**
     * Reads the last rendered metadata and does nothing without it. Physical delivery comes first
     * and always opens the add-address screen with request code 122, whose OK result reloads
     * rather than checking out; then a sign-up flag sends the user to login; otherwise the host
     * proceeds to checkout.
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
                startActivityForResult(intent, 122)
            } else if (StringUtils.isEnabled(metadata.showSignUp)) {
                openLoginDeeplink(null)
            } else {
                listener?.proceedToCheckout()
            }
        }
    }

    /**
     * Sends two analytics events, then opens the resell permissions screen. canEditPermissions
     * equal to 1 opens it in edit mode with flag 1; any other value, with a missing one counted as
     * 0, opens view mode with 0. The screen is started from the host activity with code 12323, not
     * from this fragment.
     */
    fun onPermissionsClick(model: GetOverviewModel.OverViewModel) {
        val map = HashMap<String, Any>()
        map["courseId"] = courseId
        map["courseName"] = model.overViewCourseModel?.details?.name.toString()
        getStatusLabel()?.let { map["courseStatus"] = it }
        AnalyticsTracker2.trackResellPermissions(requireActivity(), map)
        val actionMap = HashMap<String, Any>()
        actionMap["ACTION"] = "View permissions click"
        actionMap["courseId"] = courseId.toString()
        actionMap["courseName"] = model.overViewCourseModel?.details?.name.toString()
        getStatusLabel()?.let { actionMap["courseStatus"] = it }
        AnalyticsTracker2.trackAction(requireContext(), actionMap)
        val canEditPermissions = model.overViewCourseModel?.metadata?.canEditPermissions ?: 0
        var intent: Intent? = null
        if (canEditPermissions == 1) {
            activity?.let { activity ->
                model.overViewCourseModel?.details?.name?.let { name ->
                    val permissions = model.overViewCourseModel?.createdBy?.sharedPermissions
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

    /**
     * Analytics failures are caught so they cannot block loading; the first coupon page is then
     * fetched and couponDialog is shown. Tutors reach this from tvAnotherCoupon in
     * setupCouponSection.
     */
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
        getPresenter().fetchCoupons(true, courseId)
        couponDialog?.show()
    }

    /**
     * Request code 112; onActivityResult reloads the overview on an OK result.
     */
    fun openFaculties() {
        val intent = Intent(context, StoreFacultiesActivity::class.java)
        intent.putExtra("param_course_id", courseId)
        startActivityForResult(intent, 112)
    }

    /**
     * Bound to the go-live button, cta1, of the new live card. Eligibility here uses
     * StringUtils.isEnabled, and a null deeplink does nothing; the Agora routing matches the other
     * live handlers.
     */
    fun onLiveClassClick(card: BatchDetailsModel.LiveCard) {
        if (StringUtils.isEnabled(card.isLiveClassEligible)) {
            val deeplink = card.cta1.deeplink
            if (deeplink != null) {
                val screen = deeplink.screen
                if (screen == "AGORA_LIVE" || screen == "AGORA_NEW") {
                    val intent = DeeplinkHandler.getDeeplinkIntent(requireContext(), deeplink)
                    startActivity(intent?.putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME")))
                } else {
                    DeeplinkHandler.openDeeplink(requireContext(), deeplink)
                }
            }
        } else {
            showLiveCardDialog(card)
        }
    }

    /**
     * Clears the typed code and its error first, then fetches the first coupon page again.
     */
    fun onCouponRetryClick() {
        resetCouponView()
        getPresenter().fetchCoupons(true, courseId, null)
    }

    /**
     * Logs the resell click, then shows the shared sheet, which holds whichever sheet was last
     * stored there.
     */
    fun onResellClick(model: GetOverviewModel.OverViewModel) {
        val map = HashMap<String, Any>()
        map["courseId"] = courseId
        map["courseName"] = model.overViewCourseModel?.details?.name.toString()
        AnalyticsTracker2.trackResellClick(requireActivity(), map)
        bottomSheetDialog?.show()
    }

    /**
     * Opens the installment deeplink with no extra arguments; a missing model or deeplink does
     * nothing. renderOverview binds it to the tutor's installment row.
     */
    fun onInstallmentsClick(model: GetOverviewModel.InstallmentsData?, view: View) {
        model?.deeplink?.let {
            DeeplinkHandler.openDeeplink(
                requireContext(),
                it,
                null
            )
        }
    }

    /**
     * roleId receives the shouldSignUp value, so a flagged sign-up sends the user to login before
     * any logging. Chat opens only with both storage and camera permission; otherwise request code
     * 1 is used, and a grant makes onPermissionResult click ll_chat again to repeat this path.
     */
    fun onTalkToTutorClick(
        roleId: Int,
        courseModel: GetOverviewModel.OverViewModel,
        tutorModel: UserBaseModel?,
        view: View
    ) {
        if (StringUtils.isEnabled(roleId)) {
            openLoginDeeplink("Talk to tutor")
            return
        }
        val map: HashMap<String, Any> = hashMapOf()
        map["ACTION"] = "Talk to tutor"
        map["courseId"] = courseId.toString()
        map["courseName"] = courseModel.overViewCourseModel?.details?.name.toString()
        getStatusLabel()?.let { map["courseStatus"] = it }
        AnalyticsTracker2.trackTalkToTutor(requireContext(), map)

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(
                Manifest.permission.CAMERA
            )
        ) {
            // The tutor becomes the chat participant; userId keeps its default when the tutor has
            // no id. The conversation source id is the course id.
            val participant = DbParticipant()
            participant.name = tutorModel?.name
            tutorModel?.id?.let { participant.userId = it }
            participant.imageUrl = tutorModel?.imageUrl

            val intent = Intent(requireContext(), ChatWindowActivity::class.java)
            intent.putExtra("Participant_Parcel", participant)
            intent.putExtra("CONVERSATION_SOURCE", 3)
            intent.putExtra("CONVERSATION_SOURCE_ID", courseId)
            startActivity(intent)
        } else {
            val permissionArray = presenter.getPermissionRequests(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            requestRuntimePermissions(1, *permissionArray)
        }
    }

    /**
     * hasLive receives showMore from renderOverview, true when there are more than three free
     * items; only then does the view-all link appear on expand and hide on collapse. The arrow
     * turns to 180 degrees when opening and back to 0 when closing.
     */
    fun toggleFreeContent(hasLive: Boolean, view: View) {
        val freeContentList = this.view?.findViewById<View>(ViewIds.rvFreeContent) as RecyclerView
        val dropDownIcon = this.view?.findViewById<View>(ViewIds.ivFreeContentDropDown) as ImageView
        val viewAllText = this.view?.findViewById<View>(ViewIds.tvViewAllFreeContent) as TextView
        if (freeContentList.visibility == View.VISIBLE) {
            animateFade(dropDownIcon, dropDownIcon.rotation, 0F)
            freeContentList.visibility = View.GONE
            if (hasLive) {
                viewAllText.visibility = View.GONE
            }
        } else {
            animateFade(dropDownIcon, dropDownIcon.rotation, 180F)
            freeContentList.visibility = View.VISIBLE
            if (hasLive) {
                viewAllText.visibility = View.VISIBLE
                // Re-set on every expand. Tapping view-all opens the course content.
                viewAllText.setOnClickListener {
                    openCourseContent()
                }
            }
        }
    }

    /**
     * Takes the model first, unlike the companion onShareClick. When social links are not wanted
     * it logs a WhatsApp share per role and shares the name and share URL together with
     * isPurchased.
     */
    fun onShareClick(model: GetOverviewModel.OverViewModel?, view: View) {
        if (StringUtils.isEnabled(model?.overViewCourseModel?.metadata?.toShowShareObjects)) {
            val socialLinks = model?.overViewCourseModel?.socialLinks
            socialLinks?.let {
                listener?.showSocialLinks(it)
            }
        } else {
            val map: HashMap<String, Any> = hashMapOf()
            map["shareFrom"] = "WhatsApp Share"
            map["courseId"] = courseId
            map["courseName"] = model?.overViewCourseModel?.details?.name.toString()
            getStatusLabel()?.let { map["courseStatus"] = it }
            when {
                presenter.isStudent() -> {
                    AppConstants.logStudentEvent(requireContext(), "Share course click student")
                    FirebaseAnalyticsLogger.logEvent("Course Screen_Course Share Click", map, requireContext())
                }
                presenter.isTutor() -> {
                    AppConstants.logTutorEvent(requireContext(), "Share course click tutor")
                }
            }
            AnalyticsTracker2.trackCourseShare(requireActivity(), map)
            ChatDateFormatter.getInstance().shareCourse(
                isPurchased,
                model?.overViewCourseModel?.details?.name,
                model?.overViewCourseModel?.details?.shareUrl,
                requireContext()
            )
        }
    }

    /**
     * Does nothing until the presenter is injected. listener.setLoading receives true only on the
     * first call, because isFirstLoad is cleared straight after; the presenter also receives
     * enabledFlag.
     */
    override fun fetchOverview() {
        if (::presenter.isInitialized) {
            presenter.fetchCourseOverview(courseId, isFirstLoad, enabledFlag)
            listener?.setLoading(isFirstLoad)
            isFirstLoad = false
            setLoaded(true)
        }
    }

    /**
     * The state is stored in every case; an empty name leaves the previous label text in place.
     */
    fun setSelectedState(state: GetOverviewModel.States) {
        this.courseStates = state
        if (state.name.isNotEmpty()) {
            val stateView = this.view?.findViewById<View>(ViewIds.tv_state_selected) as TextView
            val str = String.format(getString(R.string.purchasing_in), state.name)
            stateView.text = str
        }
    }

    /**
     * Course clicks open that course's detail screen; action clicks reach the presenter only with
     * a non-null value. Nested scrolling is turned off for the footer list.
     */
    fun setupFooterAdapter() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        footerAdapter = FooterAdapter(ArrayList(), object : FooterAdapter.Listener {
            override fun onCourseClick(course: CourseBaseModel) {
                startActivity(
                    Intent(context, OnlineBatchDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_NAME", course.name)
                        .putExtra("PARAM_COURSE_ID", course.id)
                )
            }

            override fun onActionClick(id: Int, value: String?) {
                if (value != null) {
                    presenter.handleFooterAction(id, value)
                }
            }
        })
        val footerList = this.view?.findViewById<View>(ViewIds.rv_footer) as RecyclerView
        footerList.apply {
            this.layoutManager = layoutManager
            this.adapter = footerAdapter
            this.isNestedScrollingEnabled = false
        }
    }

    /**
     * Cancels any sheet in bottomSheetDialog, then stores and shows this one, so it replaces the
     * pricing sheets renderOverview stored earlier in the same render. Example: price 1000 and
     * discount 250 show 1000/- struck through, 750.0/- and 25.0% OFF; with discount 0 both
     * discount views hide and the strike-through is removed.
     */
    fun showTrialPurchaseSheet(card: GetOverviewModel.EndSessionCard, index: Int) {
        val activity = activity ?: return
        bottomSheetDialog?.cancel()
        bottomSheetDialog = BottomSheetDialog(activity)
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_trial_purchase_course, null)
        val closeIcon = sheetView.findViewById<ImageView>(R.id.iv_close_trial_sheet)
        val courseIcon = sheetView.findViewById<ImageView>(R.id.iv_course_icon)
        val trialTitle = sheetView.findViewById<TextView>(R.id.tv_trial_title)
        val courseTitle = sheetView.findViewById<TextView>(R.id.tv_course_title)
        val discountedPriceText = sheetView.findViewById<TextView>(R.id.tv_disc_price)
        val priceText = sheetView.findViewById<TextView>(R.id.tv_price)
        val discountText = sheetView.findViewById<TextView>(R.id.tv_discount)
        val handlingChargesText = sheetView.findViewById<TextView>(R.id.tv_handling_charges_text)
        val couponCard = sheetView.findViewById<CardView>(R.id.card_coupon)
        val couponIcon = sheetView.findViewById<ImageView>(R.id.iv_buy_now)
        val couponHeading = sheetView.findViewById<TextView>(R.id.tv_code_new)
        val couponInfo = sheetView.findViewById<TextView>(R.id.tv_coupon_info)
        val couponDiscountText = sheetView.findViewById<TextView>(R.id.tv_coupon_discount_price)
        val buyCourseText = sheetView.findViewById<TextView>(R.id.tv_buy_course_text)
        val buyButton = sheetView.findViewById<Button>(R.id.btn_buy_now)

        trialTitle.text = card.title
        ViewUtils.loadImage(courseIcon, card.courseImageUrl, R.drawable.course_placeholder)
        courseTitle.text = card.courseName
        // A missing price or discount counts as 0.
        val price = card.price?.toFloat() ?: 0F
        val discount = card.discount?.toFloat() ?: 0F
        handlingChargesText.visibility =
            StringUtils.getVisibility(StringUtils.hasText(card.handlingChargesText))
        handlingChargesText.text = card.handlingChargesText ?: ""
        priceText.text = String.format("%s %s/-", getString(R.string.rupee_symbol), price.toInt().toString())
        discountedPriceText.visibility = StringUtils.getVisibility(discount != 0F)
        discountText.visibility = StringUtils.getVisibility(discount != 0F)
        // The original price is struck through unless there is no discount
        priceText.paintFlags = priceText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        if (discount == 0F) {
            priceText.paintFlags = priceText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        discountedPriceText.text = String.format("%s %s/-", getString(R.string.rupee_symbol), price - discount)
        discountText.text = String.format("%.1f%% OFF", discount / price * 100)
        buyCourseText.text = card.text
        buyButton.text = card.buttonText
        // The coupon footer card shows only when bottomDrawerFooter exists, and its emblem text
        // colour falls back to white.
        couponCard.visibility = StringUtils.getVisibility(card.bottomDrawerFooter != null)
        if (card.bottomDrawerFooter != null) {
            val footer = card.bottomDrawerFooter
            ViewUtils.loadImage(couponIcon, footer.icon, R.drawable.ic_promo_code_tag)
            couponHeading.text = footer.heading
            couponInfo.text = footer.subHeading
            val emblem = footer.emblem
            if (emblem != null) {
                couponDiscountText.text = emblem.text
                ViewUtils.setTextColor(couponDiscountText, emblem.txtColor, "#FFFFFF")
            }
        }
        // The buy button passes the card index through to onBuyConfirmClick.
        buyButton.setOnClickListener { onBuyConfirmClick(this, index, it) }
        closeIcon.setOnClickListener { dismissBottomSheetDialog() }
        bottomSheetDialog?.setContentView(sheetView)
        bottomSheetDialog?.show()
    }

    /**
     * Builds the breakup sheet and stores it in bottomSheetDialog without showing it; the
     * pricing-breakup text shows it on tap. The handling-charges row hides only when the value
     * equals the string 0.
     */
    fun showPricingBreakup(model: PriceBreakupModel) {
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val sheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_pricing_breakup, null)
        sheetView.findViewById<TextView>(R.id.tv_selling_price).text = String.format(
            "%s %s/-", resources.getString(R.string.rupee_symbol), model.sellingPrice
        )
        sheetView.findViewById<TextView>(R.id.tv_your_share).text = String.format(
            "%s %s/-", resources.getString(R.string.rupee_symbol), model.yourShare
        )
        sheetView.findViewById<TextView>(R.id.tv_owner_share).text = String.format(
            "%s %s/-", resources.getString(R.string.rupee_symbol), model.ownerShare
        )
        if (model.handlingCharges.equals("0")) {
            sheetView.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.GONE
        } else {
            sheetView.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.VISIBLE
            sheetView.findViewById<TextView>(R.id.tv_internet_handling_charges).text = String.format(
                "%s %s/-", resources.getString(R.string.rupee_symbol), model.handlingCharges
            )
        }
        sheetView.findViewById<TextView>(R.id.btn_done).setOnClickListener { closeBottomSheetDialog() }
        bottomSheetDialog?.setContentView(sheetView)
    }

    /**
     * isAgora is true when liveCard.isAgora is a non-zero number, with a missing value counted as
     * 0. The screen starts with request code 104, and an OK result reloads the overview.
     */
    override fun startAgoraLive(liveModel: UpcomingLiveModel, position: Int) {
        val isAgora = liveModel.liveCard?.isAgora?.toInt() ?: 0 != 0
        startActivityForResult(
            AgoraLiveClassesActivity.getIntent(
                requireContext(),
                AppConstants.EntityType.MULTIPLE_COURSE.value.toString(),
                liveModel.id.toString(),
                isAgora
            ).putExtra("PARAM_ENTITY_ID", courseId), 104
        )
    }

    /**
     * Same launch as startAgoraLive, then closes the shared sheet if it is showing; an exception
     * while closing is only printed.
     */
    override fun startAgoraLiveAndDismiss(liveModel: UpcomingLiveModel, position: Int) {
        val isAgora = liveModel.liveCard?.isAgora?.toInt() ?: 0 != 0
        startActivityForResult(
            AgoraLiveClassesActivity.getIntent(
                requireContext(),
                AppConstants.EntityType.MULTIPLE_COURSE.value.toString(),
                liveModel.id.toString(),
                isAgora
            ).putExtra("PARAM_ENTITY_ID", courseId), 104
        )
        try {
            if (bottomSheetDialog != null) {
                if (bottomSheetDialog!!.isShowing) {
                    bottomSheetDialog!!.dismiss()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun showUpcomingLive(isRefresh: Boolean, upcomingLiveModelList: ArrayList<UpcomingLiveModel>) {
        // The progress bar and adapter exist only once the upcoming sheet has been opened
        if (::upcomingProgressBar.isInitialized && ::upcomingBottomSheetLiveAdapter.isInitialized) {
            upcomingProgressBar.visibility = View.GONE
            upcomingBottomSheetLiveAdapter.updateList(isRefresh, upcomingLiveModelList)
        }
    }

    /**
     * A given utmSource becomes the ACTION of an analytics event; a tracking failure is logged and
     * does not stop the login deeplink.
     */
    fun openLoginDeeplink(utmSource: String?) {
        try {
            utmSource?.let { source ->
                AnalyticsTracker2.trackEvent(requireContext(), hashMapOf<String, Any>(Pair("ACTION", source)))
            }
        } catch (e: Exception) {
            CallUtils.logError(e)
        }
        // The login screen is reached through a deeplink model rather than a direct intent, with
        // paramOne set to level_0.
        val model = DeeplinkModel()
        model.screen = "UTIL_LOGIN_REGISTRATION"
        model.paramOne = "level_0"
        DeeplinkHandler.handleDeeplink(requireContext(), model, null)
    }

    /**
     * Order matters: courseId is read before anything uses it, setupBottomSheet and
     * setupFooterAdapter need the inflated view, and both subscriptions deliver on the main thread
     * so their handlers may touch views. An error on either stream is logged, and Rx then ends
     * that subscription.
     */
    override fun onViewCreated(view: View) {
        courseId = requireArguments().getInt("PARAM_COURSE_ID")
        setupBottomSheet()
        disposables = CompositeDisposable()
        disposables?.add(
            (getApplicationInstance() as ValmeraApplication).eventBus().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onDownloadSocketEvent(it) }, { ignoreError(it) })
        )
        disposables?.add(
            (getApplicationInstance() as ValmeraApplication).repository().getCourseUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onEventUpdate(it) }, { ignoreError(it) })
        )

        setupFooterAdapter()

        (this.view?.findViewById<View>(ViewIds.rv_faculties) as RecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        (this.view?.findViewById<View>(ViewIds.tv_view_all_faculties) as TextView)
            .setOnClickListener { openFaculties() }

        // The faculty list and the upcoming pager call back into this fragment through their
        // listener interfaces.
        facultyAdapter = CouponCallbacks(this@CourseOverviewFragment)
        (this.view?.findViewById<View>(ViewIds.rv_faculties) as RecyclerView?)?.adapter = facultyAdapter

        (this.view?.findViewById<View>(ViewIds.upcoming_tab_layout) as TabLayout?)?.setupWithViewPager(
            this.view?.findViewById<View>(ViewIds.upcoming_view_pager) as ViewPager?,
            true
        )
        // The pager adapter receives the session user type from the presenter.
        freeContentAdapter = CourseLiveCardListener(
            requireContext(),
            this,
            presenter.getSession().userType
        )
        (this.view?.findViewById<View>(ViewIds.upcoming_view_pager) as HeightWrappingViewPager?)?.adapter =
            freeContentAdapter
        (this.view?.findViewById<View>(ViewIds.tv_view_more_upcoming) as TextView)
            .setOnClickListener { showUpcomingSheet() }

        // PARAM_CLICKED_SOURCE comes from the host activity's intent, not from the fragment
        // arguments.
        clickSource = activity?.intent?.getStringExtra("PARAM_CLICKED_SOURCE")

        (this.view?.findViewById<View>(ViewIds.swipe_refresh_layout) as SwipeRefreshLayout)
            .setOnRefreshListener { reloadIfNeeded(this) }

        (this.view?.findViewById<View>(ViewIds.tv_change_delivery) as TextView)
            .setOnClickListener { openAddressEditor(this, it) }
        (this.view?.findViewById<View>(ViewIds.ll_state_selection) as LinearLayout)
            .setOnClickListener { openAddressEditor(this, it) }
    }

    /**
     * A non-null message marks success: the coupon sheet closes and the applied dialog names the
     * code. The course is refreshed either way.
     */
    override fun onCodeSubmitted(code: String, message: String?) {
        message?.let {
            couponDialog?.dismiss()
            showCouponAppliedDialog(code)
        }
        presenter.refreshCourse(courseId)
    }

    /**
     * The emblem is passed only when it is Parcelable, otherwise null; the subjective flag comes
     * from StringUtils.isSubjective.
     */
    fun openTestStats(model: ContentBaseModel) {
        startActivity(
            Intent(context, StoreTestStatsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_BATCH_TEST_ID", model.testId)
                .putExtra("PARAM_CONTENT_ID", model.id)
                .putExtra("PARAM_TEST_NAME", model.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", model.numberOfAttemptsRemaining)
                .putExtra("IS_SUBJECTIVE_TEST", StringUtils.isSubjective(model.typeOfTest))
                .putExtra("PARAM_EMBLEM", model.emblem as? Parcelable)
        )
    }

    /**
     * Native tests open the instructions screen with request code 69 and the CMS token; others
     * open the web view with the test URL and request code 70. onActivityResult has no branch for
     * either code.
     */
    fun openTest(contentBaseModel: ContentBaseModel) {
        if (presenter.isTestAttempted()) {
            AppConstants.logEvent(context, "Test attempted OB")
        }
        if (contentBaseModel.isTestNative == AppConstants.YesNo.YES.value) {
            startActivityForResult(
                Intent(context, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", contentBaseModel.testId)
                    .putExtra("PARAM_CMS_ACT", contentBaseModel.cmsAccessToken),
                69
            )
        } else {
            startActivityForResult(
                Intent(context, CMSWebviewActivity::class.java)
                    .putExtra("PARAM_CMS_URL", contentBaseModel.testUrl),
                70
            )
        }
    }

    override fun showRefreshing() {
        (view?.findViewById<View>(ViewIds.swipe_refresh_layout) as SwipeRefreshLayout).isRefreshing = true
    }

    /**
     * Replaces the shared sheet and creates upcomingProgressBar and
     * upcomingBottomSheetLiveAdapter, which showUpcomingLive needs before it shows results; the
     * first page is requested right away. The other-faculty row appears only when the presenter
     * allows it and co-owners exist.
     */
    fun showUpcomingSheet() {
        activity ?: return
        bottomSheetDialog = BottomSheetDialog(activity!!)
        val bottomSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_upcoming_list_new, null)

        var mainTitle = bottomSheetView.findViewById<TextView>(R.id.tv_upcoming_live_main_title)
        var showOtherfaculty = bottomSheetView.findViewById<LinearLayout>(R.id.ll_show_other_faculty)
        var sbOtherfaculty = bottomSheetView.findViewById<SwitchCompat>(R.id.sb_other_faculty)
        var ivCloseButton = bottomSheetView.findViewById<ImageView>(R.id.iv_close_upcoming)
        upcomingProgressBar = bottomSheetView.findViewById(R.id.upcoming_progress_bar)

        var rvUpcomingList = bottomSheetView.findViewById<RecyclerView>(R.id.rv_upcoming_live)
        rvUpcomingList.layoutManager = LinearLayoutManager(activity!!)
        rvUpcomingList.itemAnimator = DefaultItemAnimator()
        overViewModel?.overViewCourseModel?.coownerList?.let { coownerList ->
            showOtherfaculty.visibility =
                StringUtils.visibilityOf(presenter.canShowOtherFaculty() && coownerList.isNotEmpty())
        }

        sbOtherfaculty.setOnCheckedChangeListener { buttonView, isChecked ->
            onToggleChanged(this, buttonView, isChecked)
        }
        upcomingBottomSheetLiveAdapter = CourseCtaListener(this, presenter.getSession().userType)
        rvUpcomingList.adapter = upcomingBottomSheetLiveAdapter
        presenter.loadUpcomingLive(courseId, true)

        ivCloseButton.setOnClickListener {
            onSheetDismissClick(this, it)
        }
        bottomSheetDialog?.setContentView(bottomSheetView)
        bottomSheetDialog?.show()
    }

    /**
     * Application-wide download settings are set first, with secured downloads defaulting to -1.
     * Deleting asks for confirmation through DownloadCancelListener. Otherwise the branch depends
     * on whether the URL is already downloaded and on the presenter's stored status: -1 and not
     * downloaded starts a download; -1 and downloaded only records it with status 3; status 3 and
     * not downloaded downloads again; status 0 adds the record and downloads. Anything else does
     * nothing.
     */
    override fun downloadContent(contentBaseModel: ContentBaseModel, isDeleting: Boolean) {
        val downloadManager =
            (activity?.application as ValmeraApplication).getDownloadManager(true)
        (getApplicationInstance() as ValmeraApplication).setSecuredDownloads(
            contentBaseModel.securedDownloads ?: -1
        )
        (getApplicationInstance() as ValmeraApplication).downloadType = 2
        val id = contentBaseModel.id
        if (isDeleting) {
            val dialogFragment = ConfirmationDialog.newInstance(
                getString(R.string.no),
                getString(R.string.yes),
                getString(R.string.are_you_sure_wanna_cancel_offline_download),
                null
            )
            dialogFragment.setCallback(
                DownloadCancelListener(
                    dialogFragment,
                    this,
                    id,
                    contentBaseModel,
                    downloadManager,
                    isDeleting
                )
            )
            dialogFragment.show(childFragmentManager, "DD")

        } else {
            if (appComponent != null && (appComponent?.isDownloaded(
                    Uri.parse(
                        contentBaseModel.url
                    )
                )?.not() == true)
                && (presenter.getDownloadStatus(id.toString()) == -1)
            ) {
                presenter.markDownloading(id.toString())
                presenter.addDownload(contentBaseModel, courseId)
                appComponent?.downloadVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    downloadManager,
                    false,
                    contentBaseModel.host
                )
            } else if (appComponent != null && appComponent?.isDownloaded(Uri.parse(contentBaseModel.url)) == true &&
                presenter.getDownloadStatus(id.toString()) == -1
            ) {
                contentBaseModel.status = 3
                presenter.addDownload(contentBaseModel, courseId)
            } else if (appComponent != null && appComponent?.isDownloaded(Uri.parse(contentBaseModel.url)) == false && presenter.getDownloadStatus(
                    id.toString()
                ) == 3
            ) {
                presenter.markDownloading(id.toString())
                presenter.addDownload(contentBaseModel, courseId)
                appComponent?.downloadVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    downloadManager,
                    false,
                    contentBaseModel.host
                )
            } else if (presenter.getDownloadStatus(id.toString()) == 0) {
                presenter.addDownload(contentBaseModel, courseId)
                appComponent?.downloadVideo(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    downloadManager,
                    false,
                    contentBaseModel.host
                )
            }
        }
    }

    /**
     * Builds a mixed list for RecipientAdapter. Example: two video texts and one hint give a
     * header, two items, a divider, a header and one item. A section with no texts is left out,
     * and the divider appears only when both sections exist.
     */
    fun showRecipientListSheet(videoRecipients: List<String>, previewRecipients: List<String>) {
        val activity = activity ?: return
        bottomSheetDialog = BottomSheetDialog(activity)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)
        val rec = view.findViewById<RecyclerView>(R.id.recycler_recipients)
        rec.layoutManager = LinearLayoutManager(activity)
        rec.itemAnimator = DefaultItemAnimator()
        val title = view.findViewById<TextView>(R.id.tv_video_restriction_title)
        title.visibility = View.GONE
        val divider = view.findViewById<View>(R.id.divider_video_restriction)
        divider.visibility = View.GONE
        // Map flat list to a list for adapter (sections + items)
        val items = mutableListOf<Any>()
        if (videoRecipients.isNotEmpty()) {
            items.add(SectionHeaderItem("Video Permission"))
            for (s in videoRecipients) items.add(RecipientItem(s))
        }
        if (previewRecipients.isNotEmpty()) {
            if (items.isNotEmpty()) items.add(DividerItem())
            items.add(SectionHeaderItem("Preview Course Feature"))
            for (s in previewRecipients) items.add(RecipientItem(s))
        }

        val adapter = RecipientAdapter(items)
        rec.adapter = adapter
        val tvDone = view.findViewById<TextView>(R.id.tv_done)
        tvDone.setOnClickListener { onSheetCancelClick(this, it) }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    /**
     * Only non-null data updates the coupon strip; the view-count events run either way when the
     * presenter allows logging. Several view lookups are force-unwrapped, so this needs getView to
     * be non-null.
     */
    override fun onCourseCouponsLoaded(couponsModel: CourseCouponsModel?) {
        val data = couponsModel?.data
        if (data != null) {
            // couponApplied becomes true even when the label itself is null.
            couponApplied = true
            val anyorNull = data.label

            if (anyorNull != null) {
                couponCode = anyorNull.text
                redeemId = anyorNull.redeemId

            }
            if(anyorNull?.text != null){

            }
            else{
                // A label without text hides the assigned-coupon row.
                view?.findViewById<RelativeLayout>(ViewIds.llCouponAssigned)!!.visibility=View.GONE
            }
            if(anyorNull == null){
                couponCode = null
                redeemId = null
            }
            view?.findViewById<TextView>(ViewIds.tvCouponCode)!!.text = anyorNull?.text // code
            // Without a label the action text defaults to the apply string.
            val couponAction = anyorNull?.linkText
                ?: getString(
                    R.string.apply_caps)

            SourceTypeUtils.setTextColorOrDefault(view?.findViewById<TextView>(ViewIds.tvCouponAction), anyorNull?.linkTextColor, "#009AE0")
            val couponText = anyorNull?.secondaryText
            // The secondary text and the another-coupon link are shown or hidden together.
            if (anyorNull == null || couponText == null) {
                view?.findViewById<TextView>(ViewIds.tvCouponText)!!.visibility = View.GONE
                view?.findViewById<TextView>(ViewIds.tvAnotherCoupon)!!.visibility = View.GONE

            } else {
                view?.findViewById<TextView>(ViewIds.tvCouponText)!!.visibility = View.VISIBLE
                view?.findViewById<TextView>(ViewIds.tvAnotherCoupon)!!.visibility = View.VISIBLE

                view?.findViewById<TextView>(ViewIds.tvCouponText)!!.text = couponText
                SourceTypeUtils.setTextColorOrDefault(view?.findViewById<TextView>(ViewIds.tvCouponText), anyorNull.secondaryTextColor, "#009AE0")

                view?.findViewById<TextView>(ViewIds.tvAnotherCoupon)!!.text = anyorNull.hyperLink
                SourceTypeUtils.setTextColorOrDefault(view?.findViewById<TextView>(ViewIds.tvAnotherCoupon), anyorNull.hyperLinkColor, "#009AE0")
            }
            view?.findViewById<TextView>(ViewIds.tvCouponAction)!!.text = couponAction

            view?.findViewById<Button>(ViewIds.btn_bottom)!!.text = data.label?.submitButton?.text

            // Only the first coupon's price details are used; they switch the student price box on
            // and the tutor box off.
            data.couponsList?.getOrNull(0)?.priceDetails?.let{
                view?.findViewById<LinearLayout>(ViewIds.llStudentPriceDetails)!!.visibility=View.VISIBLE
                view?.findViewById<LinearLayout>(ViewIds.llTutorPriceDetails)!!.visibility=View.GONE
                // Every entry but the last goes to the list; the last one is the amount payable
                val list: ArrayList<CouponPriceDetail> = arrayListOf()
                // Example: four rows put rows 0 to 2 in the list and row 3 on the payable line.
                for (i in 0 until it.size -1 )
                {
                    list.add(it[i])
                }
                val priceDetail=it[it.size-1]
                view?.findViewById<TextView>(ViewIds.tvStudentAmountPayable)!!.text= priceDetail.label
                view?.findViewById<TextView>(ViewIds.tvStudentAmountPayableAmount)!!.text=priceDetail.value

                priceAdapter?.updateItems(list)


            }

            // The listener captures this call's action text and label, so a later tap acts on them
            // until the next load rebinds it.
            view?.findViewById<TextView>(ViewIds.tvCouponAction)!!.setOnClickListener { onCouponActionClick(couponAction, this, anyorNull, it) }

            val purchasedViaInstallment = overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment
            // An installment purchase with payment data sets the amount and button from
            // installmentPaymentData and leaves the labelled run, skipping the submit button.
            // Otherwise the submit button's value, 0 when absent, and its text are used.
            run installment@{
                if (StringUtils.isFlagSet(purchasedViaInstallment)) {
                    if (overViewModel?.overViewCourseModel?.installments?.installmentPaymentData != null) {
                        overViewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let {
                            listener?.onAmountUpdated(it.toLong())
                        }
                        view?.findViewById<Button>(ViewIds.btn_bottom)!!.text = overViewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseText
                        return@installment

                    }

                }

                anyorNull?.submitButton?.let { submitButton ->
                    listener?.onAmountUpdated(submitButton.value ?: 0L)
                    view?.findViewById<Button>(ViewIds.btn_bottom)!!.text = submitButton.text
                }
            }
            // Example: a label with both a code and a redeem id gives couponState 1; if either is
            // missing the state is 0 and both fields become empty strings.
            if (redeemId != null && couponCode != null) {
                couponState = 1
            } else {
                couponState = 0
                redeemId = ""
                couponCode = ""
            }

            // The host gets the redeem id through onCourseNameChanged, and the state and code
            // through onActivityResultMessage.
            listener?.onCourseNameChanged(redeemId.orEmpty())
            listener?.onActivityResultMessage(couponState, couponCode)

        }
        if (presenter.shouldLogEvents()) {
            listener?.showMessage("viewed_one_course", couponApplied)
            // Example: a stored count of 2 becomes 3 and also sends the repeated-view message;
            // each later load sends it again because the count keeps rising.
            dataManager.setCourseViewCount(courseId, dataManager.getCourseViewCount(courseId) + 1)
            if (dataManager.getCourseViewCount(courseId) >= 3) {
                listener?.showMessage("viewed_course_repeatedly", couponApplied)

            }
        }
    }

    /**
     * Storage permission is checked before the adapter starts the download; without it the content
     * waits in contentModel under request code 72.
     */
    override fun onDownloadClicked(context: Context, contentBaseModel: ContentBaseModel) {
        contentModel = contentBaseModel
        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            adapter?.startDownload(context, contentBaseModel, this)
        } else {
            // Storage access is asked for before the download can start
            val permissions = presenter.getPermissionRequests("android.permission.WRITE_EXTERNAL_STORAGE")
            askPermissions(72, *permissions)
        }
    }

    /**
     * Stored in the shared sheet without being shown; the resale-pricing text shows it on tap. The
     * description row appears only when the description has text.
     */
    fun showResalePricing(resalePricingModel: ResalePricingModel) {
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val child = layoutInflater.inflate(R.layout.layout_bottom_sheet_resale_pricing, null)
        val tvPrice = child.findViewById<TextView>(R.id.tv_price)
        val min = resalePricingModel.minPrice
        tvPrice.text =
            String.format(
                "%s %s/-",
                resources.getString(R.string.rupee_symbol),
                min
            )
        val tvDiscount = child.findViewById<TextView>(R.id.tv_discount)
        val share = resalePricingModel.priceShare
        tvDiscount.text =
            String.format("%s%%", share)

        if(!resalePricingModel.description.isNullOrEmpty()){
            child.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.VISIBLE
            child.findViewById<TextView>(R.id.tv_discount_price_info).text = resalePricingModel.description
        }else{
            child.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.GONE

        }
        child.findViewById<TextView>(R.id.btn_done).setOnClickListener { view ->
            dismissInfoDialog(
                this,
                view
            )
        }
        bottomSheetDialog?.setContentView(child)
    }

    /**
     * Opens the live card's CTA deeplink with no extra arguments; a missing deeplink does nothing.
     */
    override fun openLiveDeeplink(model: UpcomingLiveModel, position: Int) {
        val deeplink = model.liveCard?.cta?.deeplink
        if (deeplink != null) {
            DeeplinkHandler.handleDeeplink(requireContext(), deeplink, null)
        }
    }

    /**
     * Clears the loading state, closes every sheet and fetches again; onResume after a pause and
     * onLikeChanged use it.
     */
    fun retryLoad() {
        listener?.setLoading(false)
        dismissAll()
        fetchOverview()

    }

    /**
     * isSelected is passed on as isDeleting, so a selected item leads to the cancel-download
     * confirmation.
     */
    override fun onContentItemClick(contentBaseModel: ContentBaseModel, isSelected: Boolean) {
        downloadContent(contentBaseModel, isSelected)
    }

    /**
     * A null card hides ll_zoom_live_new. The start text appears only when the CTA has text and a
     * null CTA hides it; the whole ll_zoom_live container uses openLiveCardDeeplink.
     */
    fun bindZoomLiveCard(liveCard: BatchDetailsModel.LiveCard?) {
        liveCard?.let {
            view?.findViewById<View>(ViewIds.ll_zoom_live_new)!!.visibility = View.VISIBLE
            val llZoomLive = view?.findViewById<View>(ViewIds.ll_zoom_live_new)!!
            val appCompatImageView = llZoomLive.findViewById<ImageView>(R.id.iv_thumbnail_zoom)
            val zoomText = llZoomLive.findViewById<TextView>(R.id.tv_zoom_text)
            val startZoom = llZoomLive.findViewById<TextView>(R.id.tv_start_zoom)
            if (StringUtils.hasText(liveCard.text)) {
                zoomText.text = liveCard.text
            }
            if (!liveCard.imageUrl.isNullOrEmpty()) {
                appCompatImageView.visibility = View.VISIBLE
                SourceTypeUtils.loadImage(appCompatImageView, liveCard.imageUrl, ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live))
            } else {
                appCompatImageView.visibility = View.GONE
            }
            liveCard.cta?.let {
                if (it.text.isNullOrEmpty().not()) {
                    startZoom.visibility = View.VISIBLE
                    startZoom.text = liveCard.cta.text
                }
                startZoom.setOnClickListener {
                    openCardDeeplink(liveCard)
                }
            } ?: run {
                startZoom.visibility = View.GONE
            }
            view?.findViewById<View>(ViewIds.ll_zoom_live)!!.setOnClickListener {
                openLiveCardDeeplink(liveCard)
            }

        } ?: run {
            view?.findViewById<View>(ViewIds.ll_zoom_live_new)!!.visibility = View.GONE
        }
    }

    /**
     * Binds the model in section order: content pane and analytics, live cards, upcoming classes,
     * faculties, labels, shipment and address, installments, description, resources, creator,
     * pricing, payment summary, alerts, chat, free content and the role-specific bottom actions.
     * Later sections overwrite visibilities that earlier ones set, so moving a block changes what
     * shows.
     */
    @SuppressLint("SetTextI18n")
    override fun renderOverview(
        model: GetOverviewModel.OverViewModel?,
        savedSelectedState: GetOverviewModel.States
    ) {
        // The data pane replaces the no-connection pane and the shimmer stops before anything is
        // bound.
        ll_data_present.visibility = View.VISIBLE
        ll_no_connection.visibility = View.GONE
        overViewModel = model
        shimmer_view_container.stopShimmer()
        shimmer_view_container.visibility = View.GONE
        // Metadata drives the host's showOverview callback, the featured badge and a course-click
        // event; a tracking failure is logged and binding continues.
        model?.overViewCourseModel?.metadata?.let { meta ->
            var trackEvent: HashMap<String, Any> = HashMap()
            listener?.showOverview(meta, model)
            iv_featured_course.visibility =
                if (meta.isFeatured == AppConstants.YesNo.YES.value) View.VISIBLE else View.GONE
            try {
                trackEvent["ACTION"] = "Particular Course Clicked"
                trackEvent["courseId"] = meta.id
                model?.overViewCourseModel?.details?.name?.let { trackEvent["courseName"] = it }
                trackEvent["hasCoupon"] = meta.hasCoupon
                trackEvent["hasViewed"] = meta.hasViewed
                meta.price?.let { trackEvent["coursePrice"] = it.toFloat() }
                model?.overViewCourseModel?.priceDetails?.let {
                    // finalAmount is totalPayableAmount divided by 100 in both branches, so 49900
                    // gives 499.0.
                    trackEvent["finalAmount"] = if(presenter.isStudent())
                        ((it.totalPayableAmount/100f).toString())
                    else
                        ((it.totalPayableAmount/100f).toString())
                }

                if(clickSource.hasText()){
                    trackEvent["clickSource"] = clickSource.toString()
                }

                AnalyticsTracker2.trackEvent(requireContext(), trackEvent)
                FirebaseAnalyticsLogger.logEvent("Store Screen_Particular Course Clicked", trackEvent, requireContext())
            }catch (e: Exception){
                CallUtils.logError(e)
            }
        }

        if (presenter.isStudent()) {
            trackCourseEvent(
                "Course Overview Click", courseId, model?.overViewCourseModel?.details?.name.toString()
            )
        }
        // showSignUp, or -1 when missing, is passed to the click handlers as isGuest and to
        // checkout as its state.
        val shouldSignUp = model?.overViewCourseModel?.metadata?.showSignUp ?: -1
        // The older live card is bound only when the new go-live card has not been made visible.
        bindLiveStreamNew(model?.overViewCourseModel?.goLiveCard)
        if(ll_live_stream_new.visibility != View.VISIBLE)
            bindLiveStream(model?.overViewCourseModel?.liveCard)
        bindZoomLiveCard(model?.overViewCourseModel?.zoomLiveCard)
        isPurchased =
            model?.overViewCourseModel?.metadata?.isPurchased == AppConstants.YesNo.YES.value
        // The upcoming block shows when its list is non-empty; view-more needs more than one class
        // and isViewAllEnabled equal to YES.
        model?.overViewCourseModel?.upcomingLiveClasses?.let { upcomingModel ->
            tv_upcoming_label.text = upcomingModel.text
            upcoming_sub_heading.text = upcomingModel.subText
            upcomingModel.upcomingLiveClasses?.let {
                ll_upcoming_new.visibility = it.isNotEmpty().toVisibility()
                tv_view_more_upcoming.visibility = ((it.size > 1)&& upcomingModel.isViewAllEnabled == AppConstants.YesNo.YES.value).toVisibility()

                freeContentAdapter?.setUpcomingClasses(true, isPurchased,it)
            }
        }
        model?.overViewCourseModel?.coownerMeta?.let {
            tv_faculties_label.text = it.header
            iv_faculties_new_badge.visibility = (it.isNew == true).toVisibility()
        }
        // A null co-owner list hides the faculty row and label; a present list refills the adapter
        // without changing their visibility.
        val coownerList = model?.overViewCourseModel?.coownerList
        if (coownerList != null) {
            facultyAdapter?.clear()
            facultyAdapter?.setItems(requireContext(), coownerList)
        } else {
            ll_faculties_rv.visibility=GONE
            ll_faculties_label.visibility=GONE
        }
        val like = model?.overViewCourseModel?.likes

        // Likes show only with an icon and a count that is neither empty nor 0.
        if (DateUtils.isTextNotEmpty(like?.icon)) {
                like?.value?.let{value->
                    if (value.isNotEmpty() && value != "0") {
                    iv_likes_icon.visibility = VISIBLE
                    tv_likes_value.visibility = VISIBLE
                    ViewUtils.loadImage(iv_likes_icon, like?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_placeholder))
                    tv_likes_value.text = value
                } else {
                    iv_likes_icon.visibility = GONE
                    tv_likes_value.visibility = GONE
                    }
                }
            } else {
                iv_likes_icon.visibility = GONE
                tv_likes_value.visibility = GONE
            }

        // A null label hides both label views; a label without text hides only the text view.
        val label = model?.overViewCourseModel?.label
        if (label == null) {
            llLabel.visibility = GONE
            tv_label_data.visibility = GONE
        }
        else {
            if (DateUtils.isTextNotEmpty(label.text)) {
                tv_label_data.visibility = View.VISIBLE
                tv_label_data.text = label.text
                if (label.txtColor.isNotEmpty()) tv_label_data.setTextColor(Color.parseColor(label.txtColor))
                if (label.bgColor.isNotEmpty()) tv_label_data.setBackgroundColor(Color.parseColor(label.bgColor))
            } else {
                tv_label_data.visibility = GONE
            }
        }
        val samplingLabel = model?.overViewCourseModel?.samplingLabel
        if (samplingLabel?.text?.isNotEmpty() == true) {
            ll_sampling_info.visibility = VISIBLE
            tv_sampling_label.text = samplingLabel.text
            if (samplingLabel.txtColor.isNotEmpty()) tv_sampling_label.setTextColor(
                Color.parseColor(
                    samplingLabel.txtColor
                )
            )
        } else ll_sampling_info.visibility = GONE

        model?.overViewCourseModel?.importInfo?.let {
            if (it.text.isNotEmpty()) {
                ll_import_info.visibility = VISIBLE
                tv_import_info.text = it.text
            } else ll_import_info.visibility = GONE
        }

        // Example: a category Math with subcategories Algebra and Geometry gives Math Algebra
        // Geometry, with a trailing space.
        model?.overViewCourseModel?.categories?.let {
            val categoryList = StringBuilder()
            for (category in it) {
                categoryList.append(category.name + " ")
                if (category.subCat != null) {
                    for (subCategory in category.subCat) {
                        categoryList.append(subCategory.name + " ")
                    }
                }
            }
            if (categoryList.isNotEmpty()) {
                tv_cat_sub.visibility = VISIBLE
                tv_cat_sub.text = categoryList
            } else tv_cat_sub.visibility = GONE
        }

        // Footer cards are copied into a new list before the adapter gets them; a null or empty
        // list hides rv_footer.
        if (model?.overViewCourseModel?.cardData == null) rv_footer.visibility = GONE
        else {
            model?.overViewCourseModel?.cardData?.let {
                if (it.size > 0) {
                    val dataReceived = ArrayList<CourseFooterModel>()
                    for (footerCard in it) dataReceived.add(footerCard)
                    footerAdapter?.setItems(dataReceived)
                    rv_footer.visibility = VISIBLE
                } else rv_footer.visibility = GONE
            }
        }
        // The state row's visibility is set several times below: first from the states list, then
        // from physical delivery for students, then hidden when a student has a shipment address
        // or a state of purchase exists. The last write wins.
        model?.overViewCourseModel?.let {
            ll_state_selection.visibility =
                if (it.states != null && it.states.isNotEmpty()) VISIBLE else GONE
        }
        // The saved state's name labels the row here, but the physical-delivery block below
        // replaces that text with the select-address prompt.
        courseStates = savedSelectedState
        if (!TextUtils.isEmpty(courseStates?.name)) {
            tv_state_selected.text = "Purchasing in ${courseStates?.name}"
        }
        cl_offline_delivery.visibility =
            (isFlagSet(model?.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled)).toVisibility()
        iv_offline_icon.visibility =
            model?.overViewCourseModel?.physicalShipment?.icon.hasText().toVisibility()
        if (model?.overViewCourseModel?.physicalShipment != null) {
            val pShipmentDetails = model.overViewCourseModel?.physicalShipment
            if ((isFlagSet(pShipmentDetails?.isPhysicalDeliveryEnabled))) {
                if (pShipmentDetails?.icon.hasText()) {
                    ViewUtils.loadImage(iv_offline_icon, pShipmentDetails?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.course_placeholder))
                }
                tv_title_offline.text = pShipmentDetails?.text
                tv_tentative_days.text =
                    getString(R.string.tentative_delivery) + " " + pShipmentDetails?.tentativeDeliveryDays
                tv_state_selected.text = getString(R.string.select_address)
                tv_tentative_days.visibility = pShipmentDetails?.tentativeDeliveryDays.hasText().toVisibility()
            }
            ll_state_selection.visibility =
                (isFlagSet(pShipmentDetails?.isPhysicalDeliveryEnabled) && presenter.isStudent()).toVisibility()
        }
        // addressMode is cleared so a model without a shipment address leaves it null.
        addressMode = null
        cl_shipment_delivery.visibility = GONE

        model?.overViewCourseModel?.userShipmentAddress?.let {
            if (presenter.isStudent()) {
                cl_shipment_delivery.visibility = VISIBLE
                ll_state_selection.visibility = GONE
                tv_delivery_phone_number.text = it.phoneNumber
                tv_shipment_address.text = it.address
                addressMode = it.deliveryAddressId
                // The delivery address can be changed only while the course is not purchased.
                tv_change_delivery.visibility = (!isPurchased).toVisibility()
            }
        }

        // A state of purchase hides the state row; the host gets those states at the end of this
        // method.
        if (null != model?.overViewCourseModel?.installments?.stateOfPurchase) {
            ll_state_selection.visibility = GONE
        }
        // The pay-installments emblem row is for students only; for tutors the row is hidden.
        if (null != model?.overViewCourseModel?.installments?.installmentEmblem) {
            model.overViewCourseModel?.installments?.installmentEmblem.let { payEmblem ->
                ll_pay_installments.visibility = (presenter.isStudent()).toVisibility()
                if (presenter.isStudent()) {
                    iv_pay_installments_icon.visibility =
                        payEmblem?.icon.hasText().toVisibility()
                    if (payEmblem?.icon.hasText())
                        ViewUtils.loadImage(iv_pay_installments_icon, payEmblem?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon))
                    tv_pay_installment_title.text = payEmblem?.heading
                    installment_subText.text = payEmblem?.text
                    iv_pay_right_arrow.visibility = payEmblem?.icon.hasText().toVisibility()
                    if (payEmblem?.arrowIcon.hasText())
                        ViewUtils.loadImage(iv_pay_right_arrow, payEmblem?.arrowIcon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black))
                    ll_pay_installments.setOnClickListener {
                        onInstallmentEmblemClick(payEmblem, this, it)
                    }
                }
            }
        } else ll_pay_installments.visibility = GONE

        // installmentData is bound twice: this block for students and the next for tutors, each
        // hiding its own row for the other role.
        if (null != model?.overViewCourseModel?.installments?.installmentData) {
            model.overViewCourseModel?.installments?.installmentData.let { data ->
                view_payment_installments.visibility = (presenter.isStudent()).toVisibility()
                ll_payment_installments_student.visibility = (presenter.isStudent()).toVisibility()

                if (presenter.isStudent()) {
                    iv_payment_installments_icon.visibility = data?.icon.hasText().toVisibility()
                    if (data?.icon.hasText())
                        ViewUtils.loadImage(iv_payment_installments_icon, data?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon))
                    tv_installment_title.text = data?.heading
                    duration_installment.text = data?.text
                    iv_right_arrow.visibility = data?.icon.hasText().toVisibility()
                    if (data?.arrowIcon.hasText())
                        ViewUtils.loadImage(iv_right_arrow, data?.arrowIcon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black))
                    ll_payment_installments_student.setOnClickListener {
                        onInstallmentsDataClick(data, this, it)
                    }
                }
            }
        } else {
            view_payment_installments.visibility = GONE
            ll_payment_installments_student.visibility = GONE
        }


        if (null != model?.overViewCourseModel?.installments?.installmentData) {
            model.overViewCourseModel?.installments?.installmentData.let { data ->
                installments_title.visibility = (presenter.isTutor()).toVisibility()
                ll_payment_installments_tutor.visibility = (presenter.isTutor()).toVisibility()

                if (presenter.isTutor()) {
                    iv_payment_installments_icon_tutor.visibility = data?.icon.hasText().toVisibility()
                    if (data?.icon.hasText())
                        ViewUtils.loadImage(iv_payment_installments_icon_tutor, data?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon))
                    tv_installment_title_tutor.text = data?.heading
                    duration_installment_tutor.text = data?.text
                    iv_right_arrow_tutor.visibility = data?.icon.hasText().toVisibility()
                    if (data?.arrowIcon.hasText())
                        ViewUtils.loadImage(iv_right_arrow_tutor, data?.arrowIcon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black))
                    ll_payment_installments_tutor.setOnClickListener {
                        onInstallmentsClick(data, it)
                    }
                }
            }
        } else {
            installments_title.visibility = GONE
            ll_payment_installments_tutor.visibility = GONE
        }



        // The view-on-web row is shown when isAvailableOnWeb is 1; no branch here hides it.
        if (model?.overViewCourseModel?.details?.isAvailableOnWeb == 1) {
            ll_view_on_web.visibility = VISIBLE
        }
        ViewUtils.loadImageWithResPlaceholder(iv_course_cover, model?.overViewCourseModel?.details?.thumbnail, R.drawable.course_placeholder)
        // With a thumbnail the cover foreground is cleared; without one the course name is written
        // over the cover.
        if(!TextUtils.isEmpty(model?.overViewCourseModel?.details?.thumbnail)){
            layout_iv_cover.foreground = null
        }else{
            tv_cover_course_name.text = model?.overViewCourseModel?.details?.name
        }
        tv_course_name.text = model?.overViewCourseModel?.details?.name
        // The course name also goes to the host through onErrorMessage.
        listener?.onErrorMessage(model?.overViewCourseModel?.details?.name)
        // An empty share URL hides both share buttons; otherwise the URL is also stored in
        // couponCode, which shareCourse reads.
        if (TextUtils.isEmpty(model?.overViewCourseModel?.details?.shareUrl)) {
            ll_share_btn.visibility = GONE
            ll_share_course.visibility = GONE
        }
        else
        {
            couponCode = model?.overViewCourseModel?.details?.shareUrl
            ll_share_btn.visibility = VISIBLE
            ll_share_btn.setOnClickListener {
                onSocialShareClick(model, this@CourseOverviewFragment, it)
            }

            // The view-all coupons emblem is wired only when a share URL exists.
            tv_emblem_viewAllCoupons.setOnClickListener {
                showCouponSheet()
            }

            ll_share_course.setOnClickListener {
                onShareClick(this@CourseOverviewFragment, model, it)
            }
        }
        if (TextUtils.isEmpty(model?.overViewCourseModel?.details?.shareStatus)) tv_share_status.visibility = GONE
        else {
            tv_share_status.visibility = VISIBLE
            tv_share_status.text = model?.overViewCourseModel?.details?.shareStatus
        }
        // Installment purchases show neither duration nor expiry. Without an expiry the duration
        // shows; otherwise the expiry date is reformatted from the GMT format to the
        // day-month-year format.
        if (model?.overViewCourseModel?.details?.courseExpiresAt.isNullOrEmpty() && !isFlagSet(model?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            iv_clock.visibility = VISIBLE
            tv_timings_label.visibility = VISIBLE
            tv_timings.visibility = VISIBLE
            tv_timings_label.text = getString(R.string.duration)
            tv_timings.text = model?.overViewCourseModel?.details?.duration
        }
        else if (!isFlagSet(model?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            iv_clock.visibility = VISIBLE
            tv_timings_label.visibility = VISIBLE
            tv_timings.visibility = VISIBLE
            tv_timings_label.text = getString(R.string.expires_at)
            tv_timings.text =DateUtils.formatDate(
                model?.overViewCourseModel?.details?.courseExpiresAt, getString(R.string.date_format_Z_gmt),
                getString(R.string.date_format_date_month_year)
            )
        }
        tv_course_desc.text = model?.overViewCourseModel?.details?.description
        if (TextUtils.isEmpty(model?.overViewCourseModel?.details?.description)) {
            tv_course_desc.visibility = GONE
            tv_read_more.visibility = GONE
        }
        else
        {
            tv_course_desc.visibility = VISIBLE
            // Read-more shows only when the trimmed length is shorter than the full text, and its
            // label follows the trimmed state.
            when {
                tv_course_desc.trimLength < tv_course_desc.originalLength -> tv_read_more.visibility = VISIBLE
                else -> tv_read_more.visibility = GONE
            }
            when {
                tv_course_desc.isTrimmed() -> tv_read_more.text = getString(R.string.read_more)
                else -> tv_read_more.text = getString(R.string.read_less)
            }
            tv_read_more.setOnClickListener {
                onReadMoreClick(shouldSignUp, this@CourseOverviewFragment, it)
            }
        }

        ll_resources.setOnClickListener {
            onContentClick(shouldSignUp, this@CourseOverviewFragment, it)
        }


        // With sign-up flagged, the content button asks the user to sign up and its arrow hides.
        if (isFlagSet(shouldSignUp)) {
            viewContentText.text = getString(R.string.sign_up_to_see_course_contents)
            viewContentArrow.visibility = GONE
        }

        btn_view_content.setOnClickListener {
            onAllContentClick(shouldSignUp, this@CourseOverviewFragment, model, it)
        }
        // Example: 4 videos, 0 files and 2 tests hide only the files counter. If any of the three
        // counts is null, none of the counters change visibility.
        if (model?.overViewCourseModel?.resources?.videos == null || model.overViewCourseModel.resources.files == null || model.overViewCourseModel.resources.tests == null) {
        } else if ((model.overViewCourseModel.resources.videos == 0 && model.overViewCourseModel.resources.files == 0 && model.overViewCourseModel.resources.tests == 0) ||
            (model.overViewCourseModel.resources.videos > 0 && model.overViewCourseModel.resources.files > 0 && model.overViewCourseModel.resources.tests > 0)) {
            // Either no resource type or every resource type is present: show all three counters
            video_layout.visibility = VISIBLE
            file_layout.visibility = VISIBLE
            test_layout.visibility = VISIBLE
        } else {
            if (model.overViewCourseModel.resources?.videos == 0) video_layout.visibility = GONE
            if (model.overViewCourseModel.resources?.files == 0) file_layout.visibility = GONE
            if (model.overViewCourseModel.resources?.tests == 0) test_layout.visibility = GONE
        }


        tv_num_videos.text = String.format("%d\nVideos", model?.overViewCourseModel?.resources?.videos)
        tv_num_files.text = String.format("%d\nFiles", model?.overViewCourseModel?.resources?.files)
        tv_num_tests.text = String.format("%d\nTests", model?.overViewCourseModel?.resources?.tests)
        // The hint icon shows for a web-allowed or restricted video that has restriction texts, or
        // else for sampling that is enabled, has showHint set and has hint text.
        var videoRestrictionModel = model?.overViewCourseModel?.videoRestrictionModel
        var hintModel = model?.overViewCourseModel?.samplingData
        var shouldShowHint = false
        if ((isFlagSet(videoRestrictionModel?.isWebVideoAllowed) || isFlagSet(videoRestrictionModel?.isVideoRestricted)) &&
            !videoRestrictionModel?.restrictionTexts.isNullOrEmpty()
        )
            shouldShowHint = true
        else shouldShowHint = false
        if (!shouldShowHint) {
            shouldShowHint = isFlagSet(hintModel?.isEnabled) && isFlagSet(hintModel?.showHint) && (!hintModel?.hintText.isNullOrEmpty())
        }
        iv_video_restriction.visibility = shouldShowHint.toVisibility()
        iv_video_restriction.setOnClickListener {
            showVideoRestrictionsIfAllowed(shouldShowHint, hintModel, videoRestrictionModel)
        }

        var videoDisclaimerModel = model?.overViewCourseModel?.videoDisclaimerModel
        // The disclaimer row is shown to students only, and only with a disclaimer model.
        val shouldShowVideoRestriction = videoDisclaimerModel!= null && presenter.isStudent()
        ll_student_video_restriction.visibility = shouldShowVideoRestriction.toVisibility()
        ll_student_video_restriction.setOnClickListener {
            showDisclaimerIfAllowed(shouldShowVideoRestriction, videoDisclaimerModel)
        }



        if (model?.overViewCourseModel?.createdBy == null) {
            ll_faculty_label.visibility = GONE
            ll_faculty.visibility = GONE
        } else {
            ll_faculty_label.visibility = VISIBLE
            ll_faculty.visibility = VISIBLE
            tv_faculty_name.text = model.overViewCourseModel?.createdBy?.name
            tv_coaching_name.text = model.overViewCourseModel?.createdBy?.institute
            tv_faculty_mobile.text = model.overViewCourseModel?.createdBy?.phoneNumber
            tv_faculty_mobile.setOnClickListener {
                callReseller(model)
            }
            // The permissions link needs at least one shared permission, with a missing list
            // counted as 0; its label reads edit or view from canEditPermissions.
            if (model.overViewCourseModel?.createdBy?.sharedPermissions != null && model.overViewCourseModel.createdBy.sharedPermissions?.size ?: 0 >= 1) {
                tv_view_permissions.visibility = VISIBLE
                model.overViewCourseModel.metadata?.let {
                    if (it.canEditPermissions == 1) tv_view_permissions.text =
                        getString(R.string.edit_permissions) else tv_view_permissions.text =
                        getString(R.string.view_permissions)
                }
                tv_view_permissions.setOnClickListener {
                    onPermissionsClick(model)
                }
            }
            else tv_view_permissions.visibility = GONE
        }
        // Four branches: no price details hides both panes; isPreview equal to NO shows the
        // purchase price card; resale pricing together with isPriceDetails shows the reseller
        // preview; anything else falls back to the purchase card.
        if (model?.overViewCourseModel?.priceDetails == null) {
            ll_un_purchased.visibility = GONE
            ll_price_preview.visibility = GONE
        } else if (model.overViewCourseModel.priceDetails.isPreview == AppConstants.YesNo.NO.value) {
            ll_un_purchased.visibility = VISIBLE
            ll_price_preview.visibility = GONE

            val coursePrice = model.overViewCourseModel.priceDetails.coursePrice
            val discount = model.overViewCourseModel.priceDetails.discount
            val internetHandlingCharges = model.overViewCourseModel.priceDetails.handlingCharges
            // Prices use two decimals, so 499 shows as 499.00; the discount line appears only
            // above 0, with a leading minus.
            tv_price.text = String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)
            when {
                discount != null && discount > 0 -> tv_discount.text = String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                else -> ll_course_discount.visibility = GONE
            }

            if (internetHandlingCharges != null && internetHandlingCharges > 0) ll_internet_handling_charges.visibility = VISIBLE else ll_internet_handling_charges.visibility =
                GONE
            tv_internet_handling_charges.text = String.format("%s%.2f", getString(R.string.rupee_symbol), internetHandlingCharges)
            // Students see totalPayableAmount divided by 100, so 49900 shows 499.00. Others see
            // totalAmount divided by 100, and a totalAmount of -1 hides the price box.
            if (presenter.isStudent()) tv_final_price.text = String.format(
                "%s%.2f",
                getString(R.string.rupee_symbol),
                model.overViewCourseModel.priceDetails.totalPayableAmount.toFloat() / 100
            ) else {
                val amount = model.overViewCourseModel.priceDetails.totalAmount.toFloat()
                if (amount == -1f) ll_price_details.visibility = GONE
                else tv_final_price.text = String.format(
                    "%s%.2f",
                    getString(R.string.rupee_symbol),
                    amount / 100
                )
            }
            // The T&C text comes from a string resource; its annotation with key click becomes an
            // underlined link span that logs and opens tncUrl. An error while building it is
            // logged and the text is left as it was.
            if (TextUtils.isEmpty(model.overViewCourseModel.details?.tncUrl)) tv_t_c.visibility = GONE
            else {
                tv_t_c.visibility = VISIBLE
                try {
                    val text = getText(R.string.video_store_t_c) as SpannedString
                    val spannableStringBuilder = SpannableStringBuilder(text)
                    val annotation = text.getSpans(0, text.length, Annotation::class.java)
                    if (annotation != null && annotation.isNotEmpty()) for (i in annotation.indices) if (annotation[i].key == "click") {
                        spannableStringBuilder.setSpan(object :
                            ClickableSpan() {
                            override fun onClick(widget: View) {
                                if (presenter.isTutor())
                                    AppConstants.logTrack(requireContext(), "T&C click store")
                                else
                                    AppConstants.logTrackOther(requireContext(), "T&C click store")

                                val params = HashMap<String, Any>()
                                params["courseId"] = courseId
                                params["courseName"] = model?.overViewCourseModel?.details?.name.toString()
                                getStatusLabel()?.let {
                                    params["courseStatus"] = it
                                }
                                AnalyticsTracker2.trackActivityEvent(requireActivity(), params)
                                CallUtils.openUrl(requireContext(), model?.overViewCourseModel?.details?.tncUrl)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }, text.getSpanStart(annotation[i]), text.getSpanEnd(annotation[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    tv_t_c.text = spannableStringBuilder
                    tv_t_c.movementMethod = LinkMovementMethod.getInstance()
                    tv_t_c.highlightColor = Color.TRANSPARENT
                } catch (e: Exception) {
                    CallUtils.logError(e)
                }
            }

            // The breakup sheet takes priority over the resale sheet. Either one is built now into
            // bottomSheetDialog and shown on tap, so a sheet stored later, such as the trial
            // purchase sheet, is what that tap shows.
            if (model.overViewCourseModel.priceDetails.priceBreakup != null) {
                tv_resale_pricing.visibility = VISIBLE
                tv_resale_pricing.text = getString(R.string.pricing_breakup)
                showPricingBreakup(model.overViewCourseModel.priceDetails.priceBreakup)
                tv_resale_pricing.setOnClickListener {
                    showPaymentDialog(this@CourseOverviewFragment, it)
                }
            }
            else {
                if (model.overViewCourseModel.priceDetails.resalePricing != null) {
                    tv_resale_pricing.visibility = VISIBLE
                    tv_resale_pricing.text = getString(R.string.resale_pricing)
                    showResalePricing(model.overViewCourseModel.priceDetails.resalePricing)
                    tv_resale_pricing.setOnClickListener { showDetailsDialog(this@CourseOverviewFragment, it) }
                } else tv_resale_pricing.visibility = GONE
            }
        } else if (model.overViewCourseModel.priceDetails.resalePricing != null && model.overViewCourseModel.priceDetails.isPriceDetails != null) {
            ll_price_preview.visibility = VISIBLE
            ll_un_purchased.visibility = GONE

            // isPriceEditable of 1, with a missing value counted as 0, chooses the minimum-price
            // wording.
            if (model.overViewCourseModel.metadata?.isPriceEditable ?: 0 == 1) {
                tvResellerText.text = getString(R.string.min_course_price_you_can_sell)
            } else {
                tvResellerText.text = getString(R.string.course_price_for_your_students)
            }

            tv_min_course_value.text = String.format("%s%s",
                getString(R.string.rupee_symbol),
                model.overViewCourseModel.priceDetails.resalePricing?.resellerMinimumPrice )
            tv_percent_resale_share.text = String.format("%s%%", model.overViewCourseModel.priceDetails.resalePricing?.resellerShare)

            if (!TextUtils.isEmpty(model.overViewCourseModel.priceDetails.resalePricing?.description)) {
                llDescription.visibility = VISIBLE
                tv_description.text = model.overViewCourseModel.priceDetails.resalePricing?.description
            }
            else {
                llDescription.visibility = GONE
            }
            if(!TextUtils.isEmpty(model.overViewCourseModel.priceDetails.tncUrl)){
                try {
                    val text = getText(R.string.t_c_generic_text) as SpannedString
                    val spannableStringBuilder = SpannableStringBuilder(text)
                    val annotation = text.getSpans(
                        0,
                        text.length,
                        Annotation::class.java
                    )
                    if (annotation != null && annotation.size > 0) {
                        for (i in annotation.indices) {
                            if (annotation[i].key == "click") {
                                spannableStringBuilder.setSpan(
                                    object : ClickableSpan() {
                                        override fun onClick(widget: View) {
                                            CallUtils.openUrl(requireContext(), model?.overViewCourseModel?.priceDetails?.tncUrl)
                                        }

                                        override fun updateDrawState(ds: TextPaint) {
                                            super.updateDrawState(ds)
                                            ds.isUnderlineText = true
                                            ds.color = ContextCompat.getColor(
                                                requireContext(),
                                                R.color.link
                                            )
                                        }
                                    },
                                    text.getSpanStart(annotation[i]),
                                    text.getSpanEnd(annotation[i]),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }
                    // The reseller T&C box is ticked whenever its link is built;
                    // onAddToMyCoursesClick requires it to be ticked.
                    cb_resale_t_c.isChecked = true
                    cb_resale_t_c.text = spannableStringBuilder
                    cb_resale_t_c.movementMethod = LinkMovementMethod.getInstance()
                    cb_resale_t_c.highlightColor = Color.TRANSPARENT
                }catch (e:Exception){
                    CallUtils.logError(e)
                }
            }
            // The resale price row needs both price and discount; a discount of 0 or less hides
            // only its discount row.
            if (model.overViewCourseModel.priceDetails.isPriceDetails == AppConstants.YesNo.YES.value) {
                ll_resale_price.visibility = VISIBLE
                val coursePrice = model.overViewCourseModel.priceDetails.coursePrice
                val discount = model.overViewCourseModel.priceDetails.discount
                if (coursePrice != null && discount != null) {
                    tv_price_resale.text = String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)
                    when {
                        discount > 0 -> tv_discount_resale.text = String.format("%s%.2f", getString(R.string.rupee_symbol), discount)
                        else -> ll_discount_resale.visibility = GONE
                    }
                } else ll_resale_price.visibility = GONE
            }
            else ll_resale_price.visibility = GONE
        } else {
            // Fallback card: the same fields as the isPreview NO case, but the handling-charges
            // row visibility is not set here.
            ll_un_purchased.visibility = VISIBLE
            ll_price_preview.visibility = GONE

            val coursePrice = model.overViewCourseModel.priceDetails.coursePrice
            val discount = model.overViewCourseModel.priceDetails.discount
            val internetHandlingCharges = model.overViewCourseModel.priceDetails.handlingCharges
            tv_price.text = String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)
            when {
                discount != null && discount > 0 -> tv_discount.text = String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                else -> ll_course_discount.visibility = GONE
            }

            tv_internet_handling_charges.text = String.format("%s%.2f", getString(R.string.rupee_symbol), internetHandlingCharges)
            if (presenter.isStudent()) tv_final_price.text = String.format(
                "%s%.2f",
                getString(R.string.rupee_symbol),
                model.overViewCourseModel.priceDetails.totalPayableAmount.toFloat() / 100
            ) else {
                val amount = model.overViewCourseModel.priceDetails.totalAmount.toFloat()
                if (amount == -1f) ll_price_details.visibility = GONE
                else tv_final_price.text = String.format(
                    "%s%.2f",
                    getString(R.string.rupee_symbol),
                    amount / 100
                )
            }
            if (TextUtils.isEmpty(model.overViewCourseModel.details?.tncUrl)) tv_t_c.visibility = GONE
            else {
                tv_t_c.visibility = VISIBLE
                try {
                    val text = getText(R.string.video_store_t_c) as SpannedString
                    val spannableStringBuilder = SpannableStringBuilder(text)
                    val annotation = text.getSpans(0, text.length, Annotation::class.java)
                    if (annotation != null && annotation.isNotEmpty()) for (i in annotation.indices) if (annotation[i].key == "click") {
                        spannableStringBuilder.setSpan(object :
                            ClickableSpan() {
                            override fun onClick(widget: View) {
                                if (presenter.isTutor())
                                    AppConstants.logTrack(requireContext(), "T&C click store")
                                else
                                    AppConstants.logTrackOther(requireContext(), "T&C click store")

                                CallUtils.openUrl(requireContext(), model?.overViewCourseModel?.details?.tncUrl)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }, text.getSpanStart(annotation[i]), text.getSpanEnd(annotation[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    tv_t_c.text = spannableStringBuilder
                    tv_t_c.movementMethod = LinkMovementMethod.getInstance()
                    tv_t_c.highlightColor = Color.TRANSPARENT
                } catch (e: Exception) {
                    CallUtils.logError(e)
                }
            }

            if (model.overViewCourseModel.priceDetails.priceBreakup != null) {
                tv_resale_pricing.visibility = VISIBLE
                tv_resale_pricing.text = getString(R.string.pricing_breakup)
                showPricingBreakup(model.overViewCourseModel.priceDetails.priceBreakup)
                tv_resale_pricing.setOnClickListener { showPaymentDialog(this@CourseOverviewFragment, it) }
            }
            else {
                if (model.overViewCourseModel.priceDetails.resalePricing != null) {
                    tv_resale_pricing.visibility = VISIBLE
                    tv_resale_pricing.text = getString(R.string.resale_pricing)
                    showResalePricing(model.overViewCourseModel.priceDetails.resalePricing)
                    tv_resale_pricing.setOnClickListener { showSummaryDialog(this@CourseOverviewFragment, it) }
                } else tv_resale_pricing.visibility = GONE
            }
        }
        // With no payment summary, an empty price list adapter and the coupon section are set up.
        // Price details are opened right away only when sign-up is flagged. With a summary, the
        // paid amount and the receipt date are shown instead, without the coupon row and the
        // payable box that the screen may have shown before a purchase.
        if (model?.overViewCourseModel?.paymentSummary == null) {
            ll_payment_summary.visibility = GONE
            rvPriceDetails.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            val priceList = ArrayList<CouponPriceDetail>()
            priceAdapter = PriceAdapter(priceList)
            rvPriceDetails.adapter = priceAdapter
            if (isFlagSet(shouldSignUp)) {
                showPriceDetails()
            }
            setupCouponSection()
        } else {
            ll_payment_summary.visibility = VISIBLE
            requireView().findViewById<RelativeLayout>(ViewIds.llCouponAssigned).visibility = GONE
            requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display).adapter = null
            requireView().findViewById<LinearLayout>(ViewIds.llStudentPriceDetails).visibility = GONE
            requireView().findViewById<LinearLayout>(ViewIds.llTutorPriceDetails).visibility = VISIBLE
            val amount = model.overViewCourseModel?.paymentSummary?.amount
            tv_amount_paid.text = getString(R.string.rupee_symbol) + amount
            val receiptDate = model.overViewCourseModel?.paymentSummary?.receiptDate
            if (!TextUtils.isEmpty(receiptDate)) tv_date_purchased.text =
                DateUtils.formatDate(receiptDate,
                    getString(R.string.date_format_Z_gmt),
                    getString(R.string.date_format_date_month_year))
            ll_download_receipt.setOnClickListener {
                onReceiptClick(this@CourseOverviewFragment, model, it)
            }
        }


        // For installment purchases with a paid summary, the price panes give way to the
        // installment summary. Up to three info entries fill the total, paid and next rows in that
        // order; for example, two entries hide the next-installment row.
        if (isFlagSet(model?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            if (model?.overViewCourseModel?.installments?.paidInstallmentSummary != null) {
                rlPaymentSummary.visibility = GONE
                ll_un_purchased.visibility = GONE
                ll_price_preview.visibility = GONE
                ll_payment_summary.visibility = VISIBLE
                ll_installments_payment_summary.visibility = VISIBLE
                model?.overViewCourseModel?.installments?.paidInstallmentSummary?.info?.let {
                    if(it.size >=1) {
                        llTotalAmount.visibility = VISIBLE
                        tvTotalAmountTitle.text = it[0].key
                        tvTotalAmount.text = it[0].value?.text
                        ViewUtils.setTextColor(tvTotalAmount, it[0].value?.color, "#009AE0")
                    }else{
                        llTotalAmount.visibility = GONE
                    }


                    if(it.size >=2){
                    llInstallmentPaid.visibility = VISIBLE
                        tvInstallmentPaidTitle.text = it[1].key
                        tvInstallmentPaid.text = it[1].value?.text
                        ViewUtils.setTextColor(tvInstallmentPaid, it[1].value?.color, "#009AE0")
                    }else{
                        llInstallmentPaid.visibility = GONE
                    }

                    if(it.size >= 3)
                    {
                        llNextInstallment.visibility = VISIBLE
                        tvNextInstallmentTitle.text = it[2].key
                        tvNextInstallment.text = it[2].value?.text
                        ViewUtils.setTextColor(tvNextInstallment, it[2].value?.color, "#009AE0")
                    } else{
                        llNextInstallment.visibility = GONE
                    }
                }
                // The view-installments button shows only when the summary's button has text.
                if (model?.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.text.hasText()) {
                    view_installments.visibility = VISIBLE
                    tv_view_installments.text =
                        model?.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.text

                    view_installments.setOnClickListener {
                        onPaidInstallmentClick(model, this@CourseOverviewFragment, it)
                    }
                }
                else view_installments.visibility = GONE


            }
        }
        if (TextUtils.isEmpty(model?.overViewCourseModel?.alert)) ll_alert.visibility = GONE
        else {
            ll_alert.visibility = VISIBLE
            tv_alert.text = model?.overViewCourseModel?.alert
        }
        // The chat row shows when a chat user exists; shouldSignUp then decides between login and
        // chat.
        if (model?.overViewCourseModel?.chatUser == null) ll_chat.visibility = GONE
        else {
            ll_chat.visibility = VISIBLE
            val chatUser = model?.overViewCourseModel?.chatUser
            ll_chat.setOnClickListener {
                onTalkToTutorClick(shouldSignUp, model, chatUser, it)
            }
        }

        // Example: five free items put the first three in the list and set showMore; three or
        // fewer are all shown and view-all never appears. The adapter is rebuilt on every render.
        model?.overViewCourseModel?.freeContent?.run {
           if(size > 0){
               val dataReceived = ArrayList<Any?>()
               val showMore = size > 3
               if (showMore) {
                   var i = 0
                   while (i<3) {
                       dataReceived.add(this[i])
                       i++
                   }
               } else dataReceived.addAll(this)
               val isPurchased = model?.overViewCourseModel?.metadata?.isPurchased  == AppConstants.YesNo.YES.value

               adapter = CourseBaseAdapter(dataReceived, this@CourseOverviewFragment, isPurchased , presenter.isTutor(), model?.overViewCourseModel?.metadata?.id ?:0 )
               adapter!!.inject(appComponent)
               rvFreeContent.layoutManager = LinearLayoutManager(requireContext())
               rvFreeContent.adapter = adapter
               llFreeContentContainer.visibility = VISIBLE
               llFreeContentContainer.setOnClickListener {
                   toggleFreeContent(showMore, it)
               }
           }
        }
        // Tutor button order: an unset reseller price comes first, then an unpublished course,
        // then preview; otherwise the footer action container shows instead.
        if (presenter.isTutor()) {
            tv_label_amount_payable.text = getString(R.string.student_pay)
            if (null != model && model.overViewCourseModel?.metadata?.isResellerUpdated == 0) {
                ll_bottom_btn.visibility = VISIBLE
                llFooterActionContainer.visibility = GONE
                btn_bottom.text = getString(R.string.set_selling_price)
                btn_bottom.setOnClickListener {
                    onActionButtonClick(this@CourseOverviewFragment, it)
                }
            } else if (null != model && model.overViewCourseModel?.metadata?.isPublished == 0) {
                ll_bottom_btn.visibility = VISIBLE
                llFooterActionContainer.visibility = GONE
                btn_bottom.text = getString(R.string.publish_course)
                btn_bottom.setOnClickListener {
                    onPublishClick(model, this@CourseOverviewFragment, it)
                }
            } else if (model?.overViewCourseModel?.priceDetails?.isPreview == AppConstants.YesNo.YES.value) {
                ll_bottom_btn.visibility = VISIBLE
                llFooterActionContainer.visibility = GONE
                btn_bottom.text = getString(R.string.add_to_my_course)
                btn_bottom.setOnClickListener {
                    onAddToMyCoursesClick(this@CourseOverviewFragment, model, it)
                }
            }
            else{
                ll_bottom_btn.visibility = GONE
                llFooterActionContainer.visibility = VISIBLE
            }

            llHeaderActionContainer.visibility= GONE
            llRecommendCourse.setOnClickListener {
                onRecommendClick(this@CourseOverviewFragment,model, it)
            }
        } else {
            // Student Actions.
            tv_label_amount_payable.text = getString(R.string.you_pay)
            // Students get the header actions; the like button is bound only when isLiked is not
            // -1.
            llFooterActionContainer.visibility= GONE
            llHeaderActionContainer.visibility = VISIBLE
            ll_share_btn_header.setOnClickListener {
                onSocialShareClick(model, this@CourseOverviewFragment, it)
            }
            if (null != model) {
                model.overViewCourseModel?.metadata?.let { metadata ->
                    if (metadata.isLiked != -1) {
                        if (metadata.isLiked == 1) {
                            tvLikeCourse.text = getString(R.string.unlike_course)
                            tvLikeCourse.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                            llLikeCourse.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
                        } else {
                            tvLikeCourse.text = getString(R.string.like_course)
                            tvLikeCourse.setTextColor(ContextCompat.getColor(requireContext(), R.color.green_wp))
                            llLikeCourse.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
                        }
                        llLikeCourse.setOnClickListener {
                            onLikeClick(shouldSignUp, this@CourseOverviewFragment, model, metadata, it)
                        }
                    }
                }
            }
            // A student who bought in installments gets a bottom button built from
            // installmentPaymentData, and no such data hides the button. Otherwise the buy button
            // appears only when totalPayableAmount is above zero, and is hidden at zero.
            if (!isFlagSet(model?.overViewCourseModel?.priceDetails?.isPreview) && isFlagSet(model?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
                if (model?.overViewCourseModel?.installments?.installmentPaymentData == null)
                    ll_bottom_btn.visibility = GONE
                else {
                    ll_bottom_btn.visibility = VISIBLE
                    btn_bottom.text = model.overViewCourseModel?.installments?.installmentPaymentData?.purchaseText
                    model.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let {
                        listener?.onAmountUpdated(it)
                    }

                    btn_bottom.setOnClickListener {
                        onBuyConfirmClick(this@CourseOverviewFragment, shouldSignUp, it)
                    }
                }
            } else model?.overViewCourseModel?.priceDetails?.let { priceDetails ->
                val totalPayableAmount = priceDetails.totalPayableAmount
                // A positive payable amount shows the buy button, reports the amount and the
                // recommended-course flag to the host, and opens the trial purchase sheet when the
                // model has an end-session card.
                if (totalPayableAmount > 0) {
                    ll_bottom_btn.visibility = VISIBLE

                    listener?.onAmountUpdated(totalPayableAmount)
                    listener?.setCouponApplied(model?.overViewCourseModel?.metadata?.isRecommendedCourseAvailable?:0 == AppConstants.YesNo.YES.value)

                    model?.overViewCourseModel?.endSessionCard?.let {
                        showTrialPurchaseSheet(it,shouldSignUp)
                    }
                    btn_bottom.setOnClickListener {
                        onBuyConfirmClick(this@CourseOverviewFragment, shouldSignUp, it)
                    }
                } else ll_bottom_btn.visibility = GONE
            }
        }

        // The host receives the installment states last, after every visibility above has been
        // set.
        if(null != model){
            model.overViewCourseModel?.installments?.stateOfPurchase?.let {
                listener?.showStates(it)
            }
        }
    }

  /**
   * Runs in onViewCreated. After setContentView the content view's parent is the sheet container,
   * so the transparent background and the behavior are taken from that parent, and the sheet is
   * put in the hidden state.
   */
  fun setupBottomSheet() {
    resellerCouponsSheet = BottomSheetDialog(requireContext())

    bottomSheetView = layoutInflater.inflate(R.layout.reseller_coupons, null)
    resellerCouponsSheet?.setContentView(bottomSheetView!!)

    val parent = bottomSheetView?.parent as View
    parent.setBackgroundColor(Color.TRANSPARENT)
    // Set up the RecyclerView
    val recyclerView = parent.findViewById<RecyclerView>(R.id.recycler_reseller_availableCoupons)
    val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    recyclerView?.layoutManager = layoutManager

    // Sample coupon data
    val couponList = arrayListOf<CouponItem>().apply {
      add(CouponItem("20% off upto  \u20b9 2,000", "NEW20"))
      add(CouponItem("30% off upto  \u20b9 1,000", "PHY30"))
      add(CouponItem("Flat  \u20b9 200 off", "GRAB200"))
      add(CouponItem("20% off upto  \u20b9 2,000", "NEW20"))
      add(CouponItem("20% off upto  \u20b9 2,000", "NEW20"))
      add(CouponItem("20% off upto  \u20b9 2,000", "NEW20"))
      add(CouponItem("20% off upto  \u20b9 2,000", "NEW20"))
    }

    val adapter = CouponItemAdapter(couponList)
    recyclerView?.adapter = adapter

    bottomSheetBehavior = BottomSheetBehavior.from(parent)
    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

    parent.findViewById<ImageView>(R.id.button).setOnClickListener { view ->
      closeOverviewDialog()
    }
  }

  /**
   * Same Agora routing as the live cards but with no eligibility check; an activity starts only
   * when DeeplinkHandler builds an intent.
   */
  private fun openUpcomingLiveDeeplink(upcomingLiveModel: UpcomingLiveModel, position: Int) {

    upcomingLiveModel.liveCard?.cta?.deeplink?.let { deeplink ->

      when (deeplink.screen) {
        "AGORA_LIVE", "AGORA_NEW" -> {
          requireContext().let { context ->
            DeeplinkHandler.getDeeplinkIntent(context, deeplink)?.apply {
              putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME"))
            }?.let {
              startActivity(it)
            }
          }
        }

        else -> {
          DeeplinkHandler.openDeeplink(requireContext(), deeplink)
        }
      }
    }
  }

  /**
   * Clears the presenter's loading flag first, which lets the strip's scroll listener ask for
   * another page. Students: the first page sets the label, coupons and price rows, and later pages
   * append. Tutors: the first page fills the sheet views from showCouponSheet and adds a
   * CouponTextWatcher, and later pages append to couponSheetAdapter.
   */
  override fun renderCoupons(firstApiCall: Boolean, couponsData: CourseCouponsModel?) {
    presenter.setLoading(false)
    couponsData?.also {
      when {
        presenter.isStudent() -> {
          if (firstApiCall) {

            couponsData.data?.label?.apply {
              if (this.text == null) {
                 requireView().findViewById<RelativeLayout>(ViewIds.llCouponAssigned).visibility=View.GONE }
              else {
                SourceTypeUtils.loadImage(requireView().findViewById<ImageView>(ViewIds.ivCouponImage), image, R.drawable.ic_promo_code_tag)
                requireView().findViewById<TextView>(ViewIds.tvCouponCode).text = text
                requireView().findViewById<TextView>(ViewIds.tvCouponAction).text = linkText
                SourceTypeUtils.applyTextColor(requireView().findViewById<TextView>(ViewIds.tvCouponAction), linkTextColor, "#da4d26")
              }

            }
            couponsData.data?.couponsList?.also { couponList ->

              if (couponList.size == 1) {
                // A single entry without a coupon hides the strip instead of listing it.
                couponAdapter?.takeIf { couponList[0].coupon != null }?.apply {
                  setCoupons(couponList)
                } ?: run {
                  requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display).visibility = View.GONE
                }
              } else {
                couponAdapter?.setCoupons(couponList)
              }

              couponList[0].priceDetails?.also { priceDetailsList ->
                requireView().findViewById<LinearLayout>(ViewIds.llStudentPriceDetails).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.llTutorPriceDetails).visibility = View.GONE

                // Example: three price rows give rows 0 and 1 to the adapter and row 2 to the
                // payable line.
                val listExceptLast = arrayListOf<CouponPriceDetail>().apply {
                  for (index in 0..priceDetailsList.size - 2) {
                    add(priceDetailsList[index])
                  }
                }
                val lastElement = priceDetailsList.get(priceDetailsList.size - 1)
                requireView().findViewById<TextView>(ViewIds.tvStudentAmountPayable).text = lastElement.label
                requireView().findViewById<TextView>(ViewIds.tvStudentAmountPayableAmount).text = lastElement.value
                priceAdapter?.setPriceDetails(listExceptLast)
              }
            }
          } else {
            couponAdapter?.addCoupons(couponsData.data?.couponsList)
          }
        }

        presenter.isTutor() -> {
          if (firstApiCall) {
            couponContainer?.apply {
              // The code-edit row visibility is derived from whether inVisibleCouponCount is not
              // 0.
              visibility = StringUtils.toVisibility(couponsData.data?.inVisibleCouponCount != 0)
            }
            couponTextView?.text = couponsData.data?.label?.text
            couponEditText?.setText(couponsData.data?.label?.code)
            couponEditText?.setSelection(couponsData.data?.label?.code?.length ?: 0)

            titleView?.text = couponsData.data?.label?.linkText
            titleView?.apply {
              SourceTypeUtils.applyTextColor(
                  this,
                  couponsData.data?.label?.linkTextColor,
                  "#989898")

              setOnClickListener { view ->
                onCouponApplyClick(this, this@CourseOverviewFragment, couponsData, view)
              }

              val initialCode = couponsData.data?.label?.code.toString()
              titleView?.let { actionView ->
                couponEditText?.addTextChangedListener(
                    CouponTextWatcher(initialCode,
                        actionView, couponsData, this@CourseOverviewFragment))
              }
            }

            if (couponDialog != null) couponSheetAdapter?.setCoupons(couponsData.data?.couponsList)
          } else {
            if (couponDialog != null) couponSheetAdapter?.addCoupons(couponsData.data?.couponsList)
          }
        }
      }
    }
  }

  /**
   * Opens the content screen at folder -1 with free content flagged, using the displayed course
   * name; PARAM_AMOUNT carries listener.getCourseId().
   */
  fun openCourseContent() {
    val intent = Intent(requireContext(), ContentActivity::class.java)
    intent.apply {
      putExtra("PARAM_COURSE_NAME", requireView().findViewById<TextView>(ViewIds.tv_course_name).text)
      putExtra("PARAM_COURSE_ID", courseId)
      putExtra("PARAM_FOLDER_ID", -1)
      putExtra("PARAM_IS_FREE_CONTENT", 1)
      putExtra("PARAM_AMOUNT", listener?.getCourseId())
    }
    startActivity(intent)
  }

  /**
   * A coupon without a code is ignored.
   */
  override fun applyCoupon(couponsModel: CouponsModel) {
    couponsModel.coupon?.code?.let { code ->
      presenter.applyCoupon(code, courseId, courseName)
    }
  }

  /**
   * The address id goes to the host first when valid, and the initiated-checkout message is sent
   * even when login follows. The state, which renderOverview fills with showSignUp, is then
   * checked with StringUtils.requiresLogin.
   */
  fun handleCheckout(state: Int, isCouponApplied: Boolean) {
    if (StringUtils.isValid(addressMode)) {
      listener?.onCourseIdChanged(addressMode)
    }
    listener?.showMessage("fb_mobile_initiated_checkout", couponApplied)
    if (StringUtils.requiresLogin(state)) {
      openLoginDeeplink("Buy Course")
    } else {
      if (isCouponApplied) {
        listener?.onActivityResultMessage(couponState, checkoutMessage)
      }
      listener?.onCourseLoaded()
    }
  }

  /**
   * totalAttempts of -1 opens the test when unscored and the stats otherwise. With fewer attempts
   * left than the total, students open the test and others see stats; for example, total 3 with 1
   * left. Any other case opens the test.
   */
  fun routeContentAttempt(it: ContentBaseModel, isReattempt: Boolean) {
    when {
      it.totalAttempts == -1 -> {
        when (it.scoredMarks) {
          null -> openTest(it)
          else -> openTestStats(it)
        }
      }
      it.numberOfAttemptsRemaining < it.totalAttempts -> {
        when {
          presenter.isStudent() -> openTest(it)
          else -> openTestStats(it)
        }
      }
      else -> openTest(it)
    }
  }

  /**
   * renderOverview calls this whenever there is no payment summary, so it runs again on every such
   * render.
   */
  fun setupCouponSection() {
    requireView().findViewById<RelativeLayout>(ViewIds.llCouponAssigned).visibility=View.VISIBLE
    when {
      presenter.isStudent() -> {
        showCouponsDialog()
        presenter.fetchCoupons(true, courseId)
        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        val spaceDecoration = context?.resources?.run {
          val coordinate = getDimension(R.dimen.ayp_8dp).toInt()
          SpacingItemDecoration(coordinate, 0)
        }
        spaceDecoration?.let { requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display)?.addItemDecoration(it) }
        couponAdapter =
            CourseOverviewListenerAdapter(requireContext(), ArrayList<CouponsModel>(), this)
        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display)?.adapter = couponAdapter

        // Example: with ten coupons and position 9 visible, 9 plus 1 equals the item count, so the
        // next page is requested unless a load is running or the presenter has no more.
        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
          override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            val visibleItemCount = linearLayoutManager.findLastVisibleItemPosition()
            val total = recyclerView.adapter
                ?.let { visibleItemCount + 1 == it.itemCount }?.not() ?: true

            // Load the next page once the last coupon is visible
            if (!total && !presenter.isLoading() && presenter.hasMore()) {
              presenter.fetchCoupons(false, courseId)
            }
          }
        })
      }

      // Tutors see neither coupon list on the page itself; their coupons live in the sheet that
      // showCouponSheet builds.
      presenter.isTutor() -> {
        presenter.fetchCouponDetails(courseId)
        requireView().findViewById<View>(ViewIds.couponRecyclerView).visibility = View.GONE
        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display).visibility = View.GONE
        showCouponSheet()
        requireView().findViewById<TextView>(ViewIds.tvAnotherCoupon).setOnClickListener { view ->
          onAnotherCouponClick()
        }
      }
    }
  }

  /**
   * Copies couponCode only when it has text, then confirms with a toast.
   */
  fun copyCouponCode() {
    if (!TextUtils.isEmpty(couponCode)) {
      CallUtils.copyToClipboard(requireContext(), couponCode)
      showToast(getString(R.string.copied_to_clipboard))
    }
  }

  override fun hideRefreshing() {
    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing = false
  }

  /**
   * Hides the data pane, shows the no-connection pane and displays the given message.
   */
  override fun showNoConnection(appErrorMsg: String?) {
    requireView().findViewById<LinearLayout>(ViewIds.ll_data_present).visibility = View.GONE
    requireView().findViewById<LinearLayout>(ViewIds.ll_no_connection).visibility = View.VISIBLE
    requireView().findViewById<TextView>(ViewIds.tv_no_connection_msg).text = appErrorMsg
  }

    /**
     * Copies the live-session fields into GoLiveActivity extras; EXTRA_IS_LIVE_PRO takes its value
     * from showVideo.
     */
    override fun openLiveSession(liveSession: LiveSession, isLivePro: Boolean) {
        val intent = Intent(requireContext(), GoLiveActivity::class.java)
        intent.putExtra("EXTRA_USER_ID", liveSession.uid)
        intent.putExtra("EXTRA_CHANNEL_NAME", liveSession.channelName)
        intent.putExtra("EXTRA_APP_ID", liveSession.appId)
        intent.putExtra("EXTRA_RTC_TOKEN", liveSession.agoraId)
        intent.putExtra("EXTRA_RTM_TOKEN", liveSession.chatId)
        intent.putExtra("EXTRA_TITLE", liveSession.title)
        intent.putExtra("EXTRA_NAME", liveSession.tutorName)
        intent.putExtra("EXTRA_DURATION", liveSession.expectedDuration)
        intent.putExtra("EXTRA_LIVE_SESSION_ID", liveSession.liveSessionId)
        intent.putExtra("EXTRA_ENTITY_TYPE", liveSession.entityType)
        intent.putExtra("EXTRA_ENTITY_ID", liveSession.entityId)
        intent.putExtra("EXTRA_CAMERA_PROFILE_MOBILE", liveSession.cameraProfileMobile)
        intent.putExtra("EXTRA_LOW_QUALITY", liveSession.lowQuality)
        intent.putExtra("EXTRA_ORIENTATION_MODE", liveSession.orientationMode)
        intent.putExtra("EXTRA_IS_LIVE_PRO", liveSession.showVideo)
        intent.putExtra("EXTRA_SHOW_ASPECT_RATIO", liveSession.showAspectRatio)
        intent.putExtra("EXTRA_SHOW_FACE_DETECTION", liveSession.showFaceDetection)
        startActivity(intent)
    }

    /**
     * Animates the view's rotation from the first angle to the second over 250 ms, one frame at a
     * time through setRotationFromAnimator.
     */
    fun animateFade(arrow: View, from: Float, to: Float) {
        ValueAnimator.ofFloat(from, to).apply {
            duration = 250
            addUpdateListener { animator ->
                setRotationFromAnimator(arrow, animator)
            }
            start()
        }
    }

    /**
     * Shows ll_live_stream_new with the card, or hides it for null; renderOverview reads that
     * visibility to decide on the older card. Each CTA button appears only with text, and a
     * missing CTA hides it.
     */
    fun bindLiveStreamNew(cardData: LiveCard?) {
        if (cardData != null) {
            view!!.findViewById<View>(ViewIds.ll_live_stream_new).apply {
                visibility = View.VISIBLE
                val thumbnail = findViewById<ImageView>(R.id.iv_thumbnail_live)
                val liveText = findViewById<TextView>(R.id.tv_text_live)
                val goLive = findViewById<TextView>(R.id.tv_go_live)
                val scheduleLive = findViewById<TextView>(R.id.tv_schedule_live)

                // SET LIVE TEXT
                liveText.text = cardData.text

                //  SET LIVE IMAGE
                if (!TextUtils.isEmpty(cardData.imageUrl)) {
                    thumbnail.visibility = View.VISIBLE
                    SourceTypeUtils.loadImage(thumbnail,
                            cardData.imageUrl,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live)
                    )
                } else {
                    thumbnail.visibility = View.GONE
                }

                cardData.cta1?.let { cta1 ->
                    if (!TextUtils.isEmpty(cta1.text)) {
                        goLive.visibility = View.VISIBLE
                        goLive.text = cta1.text
                    }
                    goLive.setOnClickListener { onLiveClassClick(cardData) }
                } ?: run {
                    goLive.visibility = View.GONE
                }

                cardData.cta2?.let { cta2 ->
                    if (!TextUtils.isEmpty(cta2.text)) {
                        scheduleLive.visibility = View.VISIBLE
                        scheduleLive.text = cta2.text
                    }
                    scheduleLive.setOnClickListener { onLiveCardClick(cardData, this@CourseOverviewFragment, it) }
                } ?: run {
                    scheduleLive.visibility = View.GONE
                }
            }

        } else {
            view!!.findViewById<View>(ViewIds.ll_live_stream_new).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Starts the content screen in detail view for one item with request code 6008, which
     * onActivityResult does not handle.
     */
    override fun openContent(contentBaseModel: ContentBaseModel) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_IS_DETAIL_VIEW", true)
        intent.putExtra("PARAM_AMOUNT", listener?.getCourseId())
        intent.putExtra("PARAM_TITLE", contentBaseModel.name)
        intent.putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
        intent.putExtra("PARAM_COURSE_ID", courseId)
        startActivityForResult(intent, 6008)
    }

    /**
     * Tutors get a label only for courses they don't own, where isOwn is 0: imported when
     * reselling equals YES, non-imported otherwise. Any other isOwn, or missing metadata, returns
     * null, and events then omit courseStatus. Students get purchased or new, with missing
     * metadata counted as 0.
     */
    fun getStatusLabel(): String? {
        var enrolledBtnText: String? = null
        val metadata: MetaData? = overViewModel?.overViewCourseModel?.metadata

        if (presenter.isTutor()) {
            //Tutor
            metadata?.let {
                if (it.isOwn == 0) {
                    enrolledBtnText = when (it.isReselling) {
                        YES.value -> getString(R.string.imported)
                        else -> getString(R.string.non_imported)
                    }
                }
            }
        } else {
            //Student
            enrolledBtnText = when (metadata?.isPurchased ?: 0) {
                YES.value -> getString(R.string.purchased_caps)
                else -> getString(R.string.new_caps)
            }
        }

        return enrolledBtnText
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog.
     */
    fun showCouponAppliedDialog(couponCode: String) {
        val title = getString(R.string.coupon_code_applied)
        val message = "Your coupon \"$couponCode\" has been successfully applied."

        val dialog: Dialog = SuccessDialog(
                requireContext(),
                1,
                R.drawable.ic_blue_circle_tick,
                title,
                message,
                getString(R.string.done_caps),
                CouponAppliedCallback(),
                false,
                ""
        )

        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Only the entry whose id is -11 opens the faculty screen in add mode, with request code 112;
     * other entries do nothing here.
     */
    override fun openFaculties(facultiesInfoModel: FacultiesInfoModel) {
        val id = facultiesInfoModel.id
        if (id != null && id==-11) {
            val addFacultyIntent = Intent(context, StoreFacultiesActivity::class.java)
            addFacultyIntent.putExtra("param_course_id", courseId)
            addFacultyIntent.putExtra("param_add_faculty", true)
            startActivityForResult(addFacultyIntent, 112)
        }
    }

    /**
     * Each call inflates a new sheet and replaces couponDialog, the view fields and couponSheetAdapter.
     * References kept from an earlier call then point at the old sheet.
     */
    fun showCouponSheet() {
        // Initialize the BottomSheetDialog
        couponDialog = BottomSheetDialog(requireContext())
        val sheetView: View = layoutInflater.inflate(R.layout.coupon_bottom_overview_student, null)
        couponDialog?.setContentView(sheetView)

        // Initialize the views from the inflated layout
        couponContainer = sheetView.findViewById<LinearLayout>(R.id.ll_edit_coupon_code)
        couponTextView = sheetView.findViewById<TextView>(R.id.tvStudentBSHeading)
        couponEditText = sheetView.findViewById<EditText>(R.id.couponCodeStudent)
        titleView = sheetView.findViewById<TextView>(R.id.couponActionStudent)

        val closeButton =sheetView.findViewById<ImageView>(R.id.ivBottomSheetClose)
        closeButton.setOnClickListener { dismissCouponDialog(this, it) }

        // Setup RecyclerView
        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter starts with an empty list, so the sheet lists nothing until items are given
        // to couponSheetAdapter.
        couponSheetAdapter=CourseOverviewAdapterListener( mutableListOf(), this)
        recyclerView?.adapter=couponSheetAdapter
}

    /**
     * Students log the file click first; an empty URL shows an invalid-URL toast instead of
     * opening the viewer.
     */
    override fun openPdf(contentBaseModel: ContentBaseModel) {
        if (presenter.isStudent()) AppConstants.sendEvent(
            context,
            "File click student"
        )

        if (!TextUtils.isEmpty(contentBaseModel.url)) {
            startActivity(
                Intent(context, PdfViewerActivity::class.java)
                    .putExtra("PARAM_DOC_URL", contentBaseModel.url)
            )
        } else {
            showToast(getString(R.string.invalid_url))
        }
    }

    /**
     * An empty URL means no receipt yet. Without storage permission, request code 69 makes
     * onPermissionResult click the receipt row again, which repeats this path.
     */
    fun downloadReceipt(downloadUrl: String?) {
        if (TextUtils.isEmpty(downloadUrl)) {
            showToast(R.string.receipt_not_generated_yet)
            return
        }
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val bundle = Bundle()
            bundle.putString("param_download_url", downloadUrl)
            requireContext().startService(
                Intent(
                    requireContext(),
                    DownloadPaymentReceiptService::class.java
                ).putExtra("param_bundle", bundle)
            )
            showToast(R.string.receipt_being_downloaded_check_notification)
        } else {
            askPermissions(
                69,
                *presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /**
     * Older live card: each text and icon shows only when present, and both the CTA button and the
     * whole card get click handlers.
     */
    fun bindLiveStream(cardData: LiveCard?) {
        if (cardData != null) {
            view!!.findViewById<View>(ViewIds.ll_live_stream).apply {
                visibility = View.VISIBLE
                val thumbnail = findViewById<ImageView>(R.id.iv_thumbnail)
                val liveText = findViewById<TextView>(R.id.tv_live_text)
                val goLive = findViewById<TextView>(R.id.tv_go_live)
                val bottomText = findViewById<TextView>(R.id.tv_bottom_text)
                val bottomTextIcon = findViewById<ImageView>(R.id.iv_bottom_text)
                val tvcenter = findViewById<TextView>(R.id.tv_center)
                val labelText = findViewById<TextView>(R.id.tv_label)
                val labelLayout = findViewById<LinearLayout>(R.id.llLabel)
                val rightAction = findViewById<LinearLayout>(R.id.ll_right_action)
                val dotsIcon = findViewById<ImageView>(R.id.iv_dots)

                //  SET LIVE IMAGE
                if (!TextUtils.isEmpty(cardData.imageUrl)) {
                    thumbnail.visibility = View.VISIBLE
                    SourceTypeUtils.loadImage(thumbnail,
                        cardData.imageUrl,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live)
                    )
                } else {
                    thumbnail.visibility = View.GONE
                }

                // SET LIVE TEXT
                if (!TextUtils.isEmpty(cardData.text)) {
                    liveText.visibility = View.VISIBLE
                    liveText.text = cardData.text
                } else {
                    liveText.visibility = View.GONE
                }

                // SET LIVE DOTS
                if (cardData.canEdit == YES.value) {
                    dotsIcon.visibility = View.VISIBLE
                } else {
                    dotsIcon.visibility = View.GONE
                }

                // SET LIVE TEXT CENTER
                if (!TextUtils.isEmpty(cardData.text2)) {
                    tvcenter.visibility = View.VISIBLE
                    tvcenter.text = cardData.text2
                } else {
                    tvcenter.visibility = View.GONE
                }

                // GO LIVE BUTTON
                cardData.cta?.let { cta ->
                    if (!TextUtils.isEmpty(cta.text)) {
                        goLive.visibility = View.VISIBLE
                        goLive.text = cta.text
                        // For scheduled sessions paramOne is read as milliseconds and compared
                        // with the current time; an empty value becomes 0, which lies in the past.
                        // Example: a start one minute ahead refreshes the buttons after 60000 ms,
                        // and a past time after 1 ms. Parse failures are logged.
                        if (cta.deeplink?.screen == "AGORA_SCHEDULED") {
                            if (TextUtils.isEmpty(cta.deeplink?.paramOne)) {
                                cta.deeplink?.paramOne = "0"
                            }
                            try {
                                val cal = Calendar.getInstance()
                                val timeRemaining = checkNotNull(
                                    checkNotNull(cta.deeplink).paramOne
                                ).toLong() - cal.timeInMillis
                                // Refresh the buttons once the scheduled start time is reached
                                Handler().postDelayed({
                                    updateJoinButtons(goLive, liveText, this@CourseOverviewFragment)
                                }, if (timeRemaining < 0) 1 else timeRemaining)

                            } catch (e: Exception) {
                                CallUtils.logException(e)
                            }
                        }
                    }
                    goLive.setOnClickListener { onLiveCardCtaClick(cardData, this@CourseOverviewFragment, it) }
                } ?: run {
                    goLive.visibility = View.GONE
                }
                setOnClickListener { onLiveCardActionClick(cardData, this@CourseOverviewFragment, it) }

                // BOTTOM TEXT AND ITS ICON
                cardData.emblem?.let { emblem ->
                    if (!TextUtils.isEmpty(emblem.text)) {
                        bottomText.visibility = View.VISIBLE
                        bottomText.text = emblem.text
                        if (!TextUtils.isEmpty(emblem.iconUrl)) {
                            bottomTextIcon.visibility = View.VISIBLE
                            SourceTypeUtils.loadIcon(bottomTextIcon, emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
                        } else {
                            bottomTextIcon.visibility = View.GONE
                        }
                    } else {
                        bottomText.visibility = View.GONE
                        bottomTextIcon.visibility = View.GONE
                    }
                } ?: run {
                    bottomText.visibility = View.GONE
                    bottomTextIcon.visibility = View.GONE
                }

                // LABEL TEXT
                cardData.emblem2?.let { emblem2 ->
                    if (!TextUtils.isEmpty(emblem2.text)) {
                        labelLayout.visibility = View.VISIBLE
                        labelText.text = emblem2.text
                        SourceTypeUtils.setTextColor(labelText, emblem2.color,"#FFFFFF")

                        try {
                            SourceTypeUtils.setBackgroundColor(labelLayout.background, Color.parseColor(emblem2.bgColor))
                        } catch (ex: Exception) {
                            CallUtils.logException(ex)
                        }

                    } else {
                        labelLayout.visibility = View.GONE
                    }
                } ?: run {
                    labelLayout.visibility = View.GONE
                }

                // The right action area shows when the card is editable or has a label emblem.
                if (cardData.canEdit != YES.value && cardData.emblem2 == null) {
                    rightAction.visibility = View.GONE
                } else {
                    rightAction.visibility = View.VISIBLE
                }

                if (cardData.canEdit == YES.value || cardData.canDelete == YES.value || cardData.canStartnew == YES.value) {
                    dotsIcon.visibility = View.VISIBLE
                } else {
                    dotsIcon.visibility = View.GONE
                }
                dotsIcon.visibility = View.GONE
            }
        } else {
            view!!.findViewById<View>(ViewIds.ll_live_stream).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * A message marks a successful removal: the second sheet closes and a toast shows. Price
     * details reload either way, and onPriceDetailsLoaded rebinds them.
     */
    override fun onCouponRedeemed(code: String, msg: String?) {
        msg?.let {
            bottomSheetDialog2?.dismiss()
            showToast(getString(R.string.coupon_removed))
        }
        getPresenter().loadPriceDetails(courseId)
    }

    /**
     * Builds the student coupon sheet into couponDialog without showing it; onCouponActionClick
     * and onAnotherCouponClick show it.
     */
    fun showCouponsDialog() {
        couponDialog = BottomSheetDialog(requireContext())
        val bottomSheetView = layoutInflater.inflate(R.layout.coupon_bottom_overview, null)
        couponDialog?.setContentView(bottomSheetView)
        val mRecyclerView = bottomSheetView.findViewById<RecyclerView>(R.id.recycler_availableCoupons)
        mRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL,false)

        // Create a list of objects to hold the data
        val data = ArrayList<CouponItem>()
        data.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800","REMOVE"))
        data.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800","REMOVE"))
        data.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800","REMOVE"))
        data.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800","REMOVE"))

        // Create an adapter to bind the data to the RecyclerView
        val adapter = CouponAdapter(data)

        mRecyclerView?.adapter = adapter
        val dismissBtn = bottomSheetView.findViewById<Button>(R.id.button)
        dismissBtn.setOnClickListener {
            couponDialog?.dismiss()
        }
    }

    /**
     * True only when the swipe layout exists and is not refreshing.
     */
    override fun isSwipeRefreshIdle():Boolean =
            !(swipe_refresh_layout == null || swipe_refresh_layout.isRefreshing)

    /**
     * Runs from onCreateView before the view is returned, so binding, injection and presenter
     * attachment are done before onViewCreated.
     */
    override fun initViews(view: View?){
        setUnBinder(ButterKnife.bind(this, view!!))
        activityComponent.inject(this)
        getPresenter().attachView(this)
        setRootView(view as ViewGroup)
        appComponent = (this.activity?.application as ValmeraApplication).appComponent
    }

    fun  trackCourseEvent(eventName:String, courseId:Int, courseName:String?){
        val properties = HashMap<String, Any>()
        properties["courseId"] = courseId
        if (courseName != null) {
            properties["courseName"] = courseName
        }
        uxCamSingleton.logEvent(eventName, properties)
    }

    /**
     * Handles results of the screens started from this fragment with codes 112, 104, 122 and 123.
     * 122 and 123 store the returned ADDRESS_ID, -1 when the extra is missing and null without
     * data; 123 then continues checkout with showSignUp, while a cancel of either reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 112 && resultCode == Activity.RESULT_OK){
            reloadOverview()
        }else if(requestCode == 104 && resultCode == Activity.RESULT_OK){
            reloadOverview()
        }else if(requestCode == 122 && resultCode == Activity.RESULT_OK){
            addressMode = data?.getIntExtra("ADDRESS_ID", -1)
            reloadOverview()
        }else if(requestCode == 123 && resultCode == Activity.RESULT_OK){
            addressMode = data?.getIntExtra("ADDRESS_ID", -1)
            handleCheckout(overViewModel?.overViewCourseModel?.metadata?.showSignUp ?: -1, false)
        }else if((requestCode == 122 || requestCode == 123) && resultCode == Activity.RESULT_CANCELED){
            reloadOverview()
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement CourseOverviewListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CourseOverviewListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_online_overview, container, false).apply {
            initViews(this)
        }
    }

    /**
     * Calls presenter.destroy, then disposes both subscriptions before the base cleanup.
     */
    override fun onDestroy() {
        getPresenter().destroy()
        disposables?.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        isPaused = true
        shimmer_view_container.stopShimmer()
        super.onPause()
    }

    /**
     * After a pause, retryLoad closes sheets and fetches again. The shimmer restarts on every
     * resume, and renderOverview stops it again.
     */
    override fun onResume() {
        super.onResume()
        if(isPaused){
            retryLoad()
            isPaused = false
        }
        shimmer_view_container.startShimmer()
    }

    /**
     * Example: a views model with two texts and a duration model with one give a header, items
     * numbered 1 and 2, a header, then item 1; numbering restarts for each model.
     */
    fun showRestrictionsDialog(overviewRestrictionsList: List<GetOverviewModel.OverviewRestrictionInfoModel>) {
        val activity = (activity ?: return)
        bottomSheetDialog = BottomSheetDialog(activity)
        val bottomSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)
        val title = bottomSheetView.findViewById<TextView>(R.id.tv_video_restriction_title)
        title.visibility = View.VISIBLE
        bottomSheetView.findViewById<View>(R.id.divider_video_restriction).visibility = View.VISIBLE
        val recipientsRV = bottomSheetView.findViewById<RecyclerView>(R.id.recycler_recipients)
        recipientsRV.layoutManager = LinearLayoutManager(activity)
        recipientsRV.itemAnimator = DefaultItemAnimator()
        val items = ArrayList<Any>()
        if (!overviewRestrictionsList.isEmpty()) {
            // adding header and items in the list
            for (restrictionInfo: GetOverviewModel.OverviewRestrictionInfoModel in overviewRestrictionsList) {
                items.add(RestrictionHeaderItem(restrictionInfo.subHeading, false))
                restrictionInfo.textList?.forEachIndexed { index, restrictionText ->
                    items.add(RestrictionItem(restrictionText, index + 1))
                }
            }
        }

        //setting adapter
        recipientsRV.adapter = RestrictionsAdapter(items)
        bottomSheetView.findViewById<TextView>(R.id.tv_done).setOnClickListener { bottomSheetDialog?.dismiss() }
        bottomSheetDialog?.setContentView(bottomSheetView)
        bottomSheetDialog?.show()
    }

    /**
     * Stores the content and flag before the permission check, so onPermissionResult can resume
     * with them under request code 73.
     */
    override fun onDownloadRequested(data: ContentBaseModel, saveOffline: Boolean) {
        testContent = data
        pendingSaveAllowed = saveOffline

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            routeContentAttempt(data, saveOffline)
        } else {
            requestPermission(73, *getPresenter().getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    fun getCouponDialog():BottomSheetDialog?{
        return couponDialog
    }

    override fun onCourseListUpdated(
        progress: Int,
        response: CourseListModel.CourseList
    ) {
        footerAdapter?.updateCourse(progress, response)
    }

    /**
     * Example: three rows put rows 0 and 1 in the list and row 2 on the payable line; a single row
     * leaves the list empty.
     */
    override fun onPriceDetailsLoaded(response: CouponsModel) {
        val tempList = ArrayList<CouponPriceDetail>()
        response.priceDetails?.let { allPriceList ->
            val lastAnswerIndex = allPriceList.size - 1
            if (lastAnswerIndex > 0) {
                var i=0
                do {
                    tempList.add(allPriceList[i])
                } while (++i < lastAnswerIndex)
            }
            (allPriceList[allPriceList.size - 1]).let{
                tvStudentAmountPayable.text = it.label
                tvStudentAmountPayableAmount.text = it.value
                priceAdapter?.updateList(tempList)
            }
        }
    }

    /**
     * Removes the validated coupon when both its code and redeem id are present.
     */
    override fun onCouponValidated(result: CouponsModel) {
        result.coupon?.let {coupon ->
            if (coupon.code != null && coupon.redeemId != null) {
                getPresenter().removeCoupon(coupon.code!!, coupon.redeemId!!)
            }
        }
    }

    /**
     * Fetches again and, meanwhile, redraws the like button from the reported value: 1 shows
     * unlike in grey, anything else shows like in green.
     */
    override fun onLikeChanged(liked: Int) {
        retryLoad()
        overViewModel?.overViewCourseModel?.metadata?.setLiked(liked)
        overViewModel?.overViewCourseModel?.metadata?.let { metadata ->
            when {
                metadata.isLiked() == 1 -> {
                    tvLikeCourse.text = getString(R.string.unlike_course)
                    tvLikeCourse.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                    llLikeCourse.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
                }
                else -> {
                    tvLikeCourse.text = getString(R.string.like_course)
                    tvLikeCourse.setTextColor(ContextCompat.getColor(requireContext(), R.color.green_wp))
                    llLikeCourse.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
                }
            }
        }
    }

    /**
     * Each code re-runs the action that asked for permission once it is granted: 1 re-clicks chat,
     * 69 re-clicks the receipt download, 72 starts the stored content's download, and 73 resumes the stored
     * content attempt. A denial only shows a toast.
     */
    override fun onPermissionResult(requestCode: Int, isAllGranted: Boolean) {

        // Each block checks its own request code, so only the matching action reruns.
        if(requestCode == 1){
            if(!isAllGranted){
                showToast(getString(R.string.camera_storage_permission_required_for_chat_funtionality))
            }else{
                ll_chat.performClick()
            }
        }
        if (requestCode == 69) {
            if (!isAllGranted) {
                showToast(getString(R.string.storage_permission_required_for_download))
            }else{
                ll_download_receipt.performClick()
            }
        }
        if (requestCode == 72) {
            if (!isAllGranted) {
                showToast(getString(R.string.storage_permission_required_pdf_msg))
            } else {
                val model = contentModel
                if (model != null) {
                    adapter?.startDownload(requireContext(), model, this)
                }
            }
        }
        if (requestCode == 73) {
            if (!isAllGranted) {
                showToast(getString(R.string.storage_permission_required_test_msg))
            } else {
                val content = testContent
                val save = pendingSaveAllowed
                if (content != null && save != null) {
                    routeContentAttempt(content, save)
                }
            }
        }
    }

    /**
     * Logs per role, then shares only when couponCode has text; renderOverview stores the share
     * URL there, but a later coupon load replaces it.
     */
    fun shareCourse(courseName:String?) {
        val properties = HashMap<String, Any>()
        properties["courseId"] = courseId
        properties["courseName"] = courseName.toString()
        if(getPresenter().isStudent()){
            properties["ACTION"] = "Send Whatsapp Student"
            AppConstants.logStudentEvent(requireContext(), "Share course click student")
        }else if (getPresenter().isTutor()){
            properties["ACTION"] = "Send Whatsapp Tutor"
            AppConstants.logTutorEvent(requireContext(), "Share course click tutor")
        }
        getStatusLabel()?.let {
            properties["courseStatus"] = it
        }
        AnalyticsTracker2.logShareCourse(requireContext(), properties)
        if (!TextUtils.isEmpty(couponCode)) {
            ChatDateFormatter.getInstance().shareCourseLink(isPurchased, courseName, couponCode, requireContext())
        }
    }

    /**
     * YouTube videos open the in-app player with the id taken from the URL. All other types go to
     * the ExoPlayer screen with request code 71, after lastSeek is reset to 0 when it equals the
     * full duration, so a finished video starts over.
     */
    override fun onVideoClicked(data: ContentBaseModel) {
        val maxVideoCount: Int = data.videoMaxCount?.toInt() ?: -1
        val restrictedDuration: Long = data.videoMaxDuration ?: -1L

        data.sourceType = SourceTypeUtils.parseSourceType(AppConstants.ContentSource.COURSE.value)
        if(getPresenter().isTutor()) AppConstants.logTutorEvent(context, "Video Clicked") else AppConstants.logStudentEvent(context, "Video Clicked")
        if(getPresenter().isStudent()) AppConstants.logStudentEvent(context, "Video play student")
        if (data.videoType.equals(ChatDateFormatter.VideoType.YOUTUBE.type)) {
            startActivity(
                Intent(context, PlayVideoActivity::class.java).putExtra("PARAM_SOURCE", "Course")
                    .putExtra("PARAM_SOURCE_ID", courseId.toString())
                    .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                    .putExtra("PARAM_VIDEO_ID", DateUtils.getYoutubeVideoId(data.url))
            )
        } else if( data.videoType.equals(ChatDateFormatter.VideoType.EXO_HOSTED.type)) {
            data.lastSeek?.let {
                if (it == data.durationInMiliSecond) {
                    data.lastSeek = 0L
                }
            }
            data.courseId = courseId
            startActivityForResult(OnlineExoPlayerActivity.createIntent(requireContext(), data, 1), 71)
        }else{
           data.lastSeek?.let {
                if (it == data.durationInMiliSecond) {
                    data.lastSeek = 0L
                }
            }
            data.courseId = courseId
            startActivityForResult(OnlineExoPlayerActivity.createIntent(requireContext(), data, 1), 71)
        }
    }

    /**
     * A local sheet, not the shared field. showRechargeButton equal to 1 offers recharge and
     * later; otherwise only an OK button shows, which onRechargeClick treats as a plain close.
     */
    fun showLiveCardDialog(card: BatchDetailsModel.LiveCard) {
        val dialog = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_video_course_buy, null)
        val btnBuy: Button = view.findViewById(R.id.btn_purchase)
        val btnCancel: TextView = view.findViewById(R.id.btn_go_back)
        val title: TextView = view.findViewById(R.id.title_tv)
        val description: TextView = view.findViewById(R.id.description_tv)
        title.text = getString(R.string.live_classes)
        description.text = card.eligibilityText
        if (card.showRechargeButton == 1) {
            btnBuy.text = getString(R.string.recharge_now)
            btnCancel.text = getString(R.string.do_it_later)
            btnCancel.visibility = View.VISIBLE
            btnBuy.visibility = View.VISIBLE
        } else {
            btnBuy.text = getString(R.string.ok)
            btnCancel.visibility = View.GONE
            btnBuy.visibility = View.VISIBLE
        }

        btnCancel.setOnClickListener { onSheetCloseClick(dialog, it) }
        btnBuy.setOnClickListener { onRechargeClick(card, this, dialog, it) }

        dialog.apply {
            setContentView(view)
            show()
        }
    }

    /**
     * Logs only for logged-in users; the host adds the course in every case.
     */
    override fun onAddToMyCourseClicked() {
        if (getPresenter().isUserLoggedIn()) {
            EventLogger.logEvent(requireContext(), "Add to my course")
        }
        listener?.addToMyCourse()
    }

    override fun onContentSelected(contentBaseModel: ContentBaseModel) {
    }

    override fun onContentOpened(contentBaseModel: ContentBaseModel) {
    }

    /**
     * Guest pricing: only the first coupon's rows are used, with the last row on the payable line.
     * The submit button text, the price box and the hidden promo row follow only when the guest
     * label has a submit button.
     */
    fun showPriceDetails() {
        val priceItems = overViewModel
            ?.overViewCourseModel?.priceDetailsForGuest?.couponsList?.get(0)
            ?.priceDetails
        priceItems?.let {
            getView()?.findViewById<LinearLayout>(ViewIds.llStudentPriceDetails)!!.visibility = View.VISIBLE
            // The last entry is the amount payable; the rest go to the price list
            val payingAmount = priceItems[priceItems.size - 1]
            getView()?.findViewById<TextView>(ViewIds.tvStudentAmountPayable)!!.text = payingAmount.label
            getView()?.findViewById<TextView>(ViewIds.tvStudentAmountPayableAmount)!!.text = payingAmount.value
            priceItems.removeAt(priceItems.lastIndex)
            priceAdapter?.updateItems(priceItems)
        }
        overViewModel
            ?.overViewCourseModel?.priceDetailsForGuest?.label?.submitButton?.let {
                getView()?.findViewById<Button>(ViewIds.btn_bottom)!!.text = it.text
                getView()?.findViewById<LinearLayout>(ViewIds.ll_price_details)!!.visibility = View.VISIBLE
                getView()?.findViewById<LinearLayout>(ViewIds.ll_promo_code)!!.visibility = View.GONE
            }
    }

    /** Reloads the overview from the server. */
    fun reloadOverview() = fetchOverview()

    /** Clears the coupon code and its error before the coupons are fetched again. */
    fun resetCouponView() {
        couponEditText?.setText("")
        couponErrorView?.visibility = View.GONE
    }

    /** Closes every sheet the screen may have open. */
    fun dismissAll() {
        // Dismisses every sheet field that is non-null.
        listOf(bottomSheetDialog, bottomSheetDialog2, resellerCouponsSheet, couponDialog, courseBottomSheet, liveBottomSheet).forEach { it?.dismiss() }
    }

    /**
     * Logs stream errors as warnings under the CourseOverview tag.
     */
    private fun ignoreError(error: Throwable) = android.util.Log.w("CourseOverview", error)

    private fun setLoaded(loaded: Boolean) {
        isDataLoaded = loaded
    }
}
