package e.a.a.u.c.r0.l.overview

import android.Manifest
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.client.core.ViewIds
import app.client.core.data.DataManager
import app.client.core.data.analytics.AnalyticsTracker2
import app.client.core.data.analytics.firebase.FirebaseAnalyticsLogger
import app.client.core.data.analytics.uxcam.UxCamSingleton
import app.ui.base.BaseFragment
import app.client.core.ui.common.di.component.AppComponent
import app.client.core.ui.common.utils.StringUtils
import app.course.attachments.CourseBaseAdapter
import app.client.core.ui.common.videostore.course.overview.cards.CourseCtaAdapter
import app.client.core.ui.common.videostore.course.overview.cards.CourseLiveCardAdapter
import app.client.core.utils.AppConstants
import app.client.core.utils.ChatDateFormatter
import app.client.core.utils.DeeplinkHandler
import app.client.core.utils.ViewUtils
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.PriceBreakupModel
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.shield.kyvjj.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, CourseBaseAdapter.ContentActionListener,
    CourseOverviewAdapter.Listener, CouponAdapter.CouponCallbacks, PriceAdapter.Listener,
    CourseCtaAdapter.CourseCtaListener, CourseLiveCardAdapter.CourseLiveCardListener {

    private lateinit var appCompont: AppComponent
    private var courseId = -1
    private var isFirstLoad = true

    private var courseName: String? = null
    private var enabledFlag: Int? = null

    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>

    @Inject
    lateinit var uxCamSingleton: UxCamSingleton

    @Inject
    lateinit var dataManager: DataManager

    private var listener: CourseOverviewListener? = null

    private var bottomSheetDialog: BottomSheetDialog? = null
    private var optionsSheetDialog: BottomSheetDialog? = null
    private var detailsSheetDialog: BottomSheetDialog? = null
    private var statesSheetDialog: BottomSheetDialog? = null
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var bottomSheetView: View? = null

    private var couponAdapter: CouponAdapter? = null
    private var inputEditText: EditText? = null
    private var messageTextView: TextView? = null
    private var contentAdapter: OverviewContentAdapter? = null
    private var ctaAdapter: CourseCtaAdapter? = null

    private var footerAdapter: FooterAdapter? = null
    private var courseStates: GetOverviewModel.States? = null

    private var isPurchased: Boolean = false

    interface CourseOverviewListener {
        fun showStates(states: GetOverviewModel.States)
        fun onAmountUpdated(amount: Long)
        fun onCourseLoaded()
        fun onCourseIdChanged(courseId: Int?)
        fun onCourseNameChanged(courseName: String)
        fun showOverview(metaData: GetOverviewModel.MetaData, overview: GetOverviewModel.OverViewModel)
        fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks)
        fun setCouponApplied(couponApplied: Boolean)
        fun getCourseId(): Long
        fun hideBottomSheet()
        fun onBackPressed()
        fun hideContent()
        fun hideContent2()
        fun dismissSheet()
        fun setLoading(b: Boolean)
        fun showMessage(msg: String, error: Boolean)
        fun onErrorMessage(message: String)
        fun clearCoupon()
        fun onActivityResultMessage(status: Int, message: String)
    }

    fun onInstallmentsClick(model: GetOverviewModel.InstallmentsData?, view: View) {
        // Does nothing when the model or its deeplink is null.
        model?.deeplink?.let {
            DeeplinkHandler.openDeeplink(
                requireContext(),
                it,
                null
            )
        }
    }

    fun onTalkToTutorClick(
        roleId: Int,
        courseModel: GetOverviewModel.OverViewModel,
        tutorModel: UserBaseModel?,
        view: View
    ) {
        // When StringUtils.isEnabled holds for roleId, the login deeplink opens instead. No
        // analytics event is sent and no chat is started.
        if (StringUtils.isEnabled(roleId)) {
            openLoginDeeplink("Talk to tutor")
            return
        }
        val map: HashMap<String, Any> = hashMapOf()
        map["ACTION"] = "Talk to tutor"
        map["courseId"] = courseId.toString()
        // If the course name is null, toString() produces the literal text "null" in the event.
        map["courseName"] = courseModel.overViewCourseModel?.details?.name.toString()
        getStatusLabel()?.let { map["courseStatus"] = it }
        AnalyticsTracker2.trackTalkToTutor(requireContext(), map)

        // Both camera and storage must be granted before the chat opens. Otherwise permissions are
        // requested with request code 1, and this call does not open the chat.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(
                Manifest.permission.CAMERA
            )
        ) {
            val participant = DbParticipant()
            participant.name = tutorModel?.name
            // If there is no tutor or tutor id, userId keeps DbParticipant's default.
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

    fun toggleFreeContent(hasLive: Boolean, view: View) {
        // These casts throw if the fragment has no view yet or an id is absent from the layout, so
        // call this only while the view exists.
        val freeContentList = this.view?.findViewById<View>(ViewIds.rvFreeContent) as RecyclerView
        val dropDownIcon = this.view?.findViewById<View>(ViewIds.ivFreeContentDropDown) as ImageView
        val viewAllText = this.view?.findViewById<View>(ViewIds.tvViewAllFreeContent) as TextView
        if (freeContentList.visibility == View.VISIBLE) {
            // Animates from the icon's current rotation, so a tap during a running animation
            // continues from where it is: 0 means collapsed, 180 means expanded.
            animateFade(dropDownIcon, dropDownIcon.rotation, 0F)
            freeContentList.visibility = View.GONE
            // Without live content the view-all text is left as it was, both on collapse and on
            // expand.
            if (hasLive) {
                viewAllText.visibility = View.GONE
            }
        } else {
            animateFade(dropDownIcon, dropDownIcon.rotation, 180F)
            freeContentList.visibility = View.VISIBLE
            if (hasLive) {
                viewAllText.visibility = View.VISIBLE
                // Re-set on every expand. Tapping view-all calls onRetryClick.
                viewAllText.setOnClickListener {
                    onRetryClick(it)
                }
            }
        }
    }

    fun onShareClick(model: GetOverviewModel.OverViewModel?, view: View) {
        // When share objects are enabled, only the social links sheet is shown and no share
        // analytics are sent.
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
                // Student is checked first. Only students get the Firebase event; tutors get just
                // the local event, and other roles get neither before the common tracking below.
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

    override fun fetchOverview() {
        // presenter is field-injected, so this can run before injection. In that case nothing is
        // fetched and isFirstLoad stays true, so the first real fetch still shows the loader.
        if (::presenter.isInitialized) {
            presenter.fetchCourseOverview(courseId, isFirstLoad, enabledFlag)
            // Reads isFirstLoad before it is cleared, so only the first fetch after creation shows
            // the loading state; later refreshes load silently.
            listener?.setLoading(isFirstLoad)
            isFirstLoad = false
            setLoaded(true)
        }
    }

    fun setSelectedState(state: GetOverviewModel.States) {
        this.courseStates = state
        // An empty name still stores the state but leaves the previous label text unchanged.
        if (state.name.isNotEmpty()) {
            val stateView = this.view?.findViewById<View>(ViewIds.tv_state_selected) as TextView
            val str = String.format(getString(R.string.purchasing_in), state.name)
            stateView.text = str
        }
    }

    fun setupFooterAdapter() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        footerAdapter = FooterAdapter(ArrayList(), object : FooterAdapter.Listener {
            override fun onCourseClick(course: CourseBaseModel) {
                // Opens batch detail using the same argument keys that newInstance writes.
                startActivity(
                    Intent(context, OnlineBatchDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_NAME", course.name)
                        .putExtra("PARAM_COURSE_ID", course.id)
                )
            }

            override fun onActionClick(id: Int, value: String?) {
                // Footer actions with a null value are dropped before reaching the presenter.
                if (value != null) {
                    presenter.handleFooterAction(id, value)
                }
            }
        })
        val footerList = this.view?.findViewById<View>(ViewIds.rv_footer) as RecyclerView
        footerList.apply {
            this.layoutManager = layoutManager
            this.adapter = footerAdapter
            // Nested scrolling is off, so the footer list scrolls with its parent rather than on
            // its own.
            this.isNestedScrollingEnabled = false
        }
    }

    fun showTrialPurchaseSheet(card: GetOverviewModel.EndSessionCard, index: Int) {
        val activity = activity ?: return
        // Any open trial sheet is cancelled first, so at most one is tracked in bottomSheetDialog.
        // With no attached activity, nothing is shown.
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
        // A missing price or discount counts as 0. A zero discount hides both the discounted price
        // and the percentage.
        val price = card.price?.toFloat() ?: 0F
        val discount = card.discount?.toFloat() ?: 0F
        handlingChargesText.visibility =
            StringUtils.getVisibility(StringUtils.hasText(card.handlingChargesText))
        handlingChargesText.text = card.handlingChargesText ?: ""
        // toInt() truncates toward zero, so a price of 499.9 shows as "₹ 499/-".
        priceText.text = String.format("%s %s/-", getString(R.string.rupee_symbol), price.toInt().toString())
        discountedPriceText.visibility = StringUtils.getVisibility(discount != 0F)
        discountText.visibility = StringUtils.getVisibility(discount != 0F)
        // The original price is struck through unless there is no discount
        priceText.paintFlags = priceText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        if (discount == 0F) {
            priceText.paintFlags = priceText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        // price - discount is a Float, so it prints with a decimal: price 500 and discount 100
        // give "₹ 400.0/-", while the struck-through price above shows "₹ 500/-" because it was
        // truncated with toInt().
        discountedPriceText.text = String.format("%s %s/-", getString(R.string.rupee_symbol), price - discount)
        // A discount of 100 on a price of 500 gives "20.0% OFF". When discount is 0 this view is
        // hidden, so the 0/0 result for a zero price is never visible.
        discountText.text = String.format("%.1f%% OFF", discount / price * 100)
        buyCourseText.text = card.text
        buyButton.text = card.buttonText
        // The coupon card appears only when a footer exists. The emblem text and colour are set
        // only if an emblem is present, and the colour falls back to white.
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
        // The buy button passes the card index through to onAddressClick.
        buyButton.setOnClickListener { onAddressClick(index, it) }
        closeIcon.setOnClickListener { onDismissClick(it) }
        bottomSheetDialog?.setContentView(sheetView)
        bottomSheetDialog?.show()
    }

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
        // Only an exact match with "0" hides the handling-charges row; any other value, such as
        // "0.00", is shown as a charge.
        if (model.handlingCharges.equals("0")) {
            sheetView.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.GONE
        } else {
            sheetView.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.VISIBLE
            sheetView.findViewById<TextView>(R.id.tv_internet_handling_charges).text = String.format(
                "%s %s/-", resources.getString(R.string.rupee_symbol), model.handlingCharges
            )
        }
        sheetView.findViewById<TextView>(R.id.btn_done).setOnClickListener { onCloseClick(it) }
        bottomSheetDialog?.setContentView(sheetView)
    }

    companion object {
        fun newInstance(courseId: Int, isBuyCourseV2: Boolean, folderName: String?): CourseOverviewFragment {
            val args = Bundle()
            val fragment = CourseOverviewFragment()
            // folderName is stored under the course-name key, next to the course id.
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", folderName)
            fragment.arguments = args
            return fragment
        }

    }

}
