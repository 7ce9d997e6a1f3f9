package e.a.a.u.c.r0.l.overview

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Annotation
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.shield.kyvjj.R
import com.app.main.data.analytics.AnalyticsTracker2
import com.app.main.data.analytics.events.FirebaseAnalyticsLogger
import app.ui.base.BaseFragment
import com.app.main.ui.screens.common.di.AppComponent
import com.app.main.ui.screens.extensions.hasText
import com.app.main.ui.screens.extensions.isFlagSet
import com.app.main.ui.screens.extensions.toVisibility
import app.course.attachments.CourseBaseAdapter
import com.app.main.ui.screens.store.course.overview.live.CourseCtaListener
import com.app.main.ui.screens.store.course.overview.live.CourseLiveCardListener
import com.app.main.utils.AppConstants
import com.app.main.utils.CallUtils
import com.app.main.utils.DateUtils
import com.app.main.utils.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import javax.inject.Inject

/**
 * Shows a store course's overview, including pricing, installments, content, faculty and actions.
 * It also receives the callbacks from its adapters and cards.
 */
class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    CourseBaseAdapter.ContentActionListener,
    CourseOverviewListener.Listener,
    CourseOverviewAdapterListener.Listener,
    CouponCallbacks.Listener, CourseLiveCardListener.Listener,
    CourseCtaListener.Listener {

    var appComponent: AppComponent? = null

    @Inject
    lateinit
    var presenter: Presenter<CourseOverviewView>

    var listener: Listener? = null
    var presenter2: CourseOverviewAdapterListener? = null
    var courseOverviewListener: CourseOverviewListener? = null
    var freeContentAdapter: CourseLiveCardListener? = null
    var facultyAdapter: CouponCallbacks? = null
    var footerAdapter: CourseFooterAdapter? = null
    var adapter: CourseBaseAdapter? = null
    var priceAdapter: PriceAdapter? = null
    /**
     * -1 until a real course id is set.
     */
    var courseId = -1
    var overViewModel: GetOverviewModel.OverViewModel? = null
    var contentModel: ContentBaseModel? = null
    var courseStates: GetOverviewModel.States? = null
    var isPurchased: Boolean = false
    var couponApplied: Boolean = false
    var couponMessage: String? = null

    var couponContainer: LinearLayout? = null
    var titleView: TextView? = null
    var bottomSheetDialog2: f.n.a.g.r.a? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    var bottomSheetView: View? = null
    var couponCode: String? = null
    var clickSource: String? = null
    /**
     * Starts at -1 and is reset to null on each render. It then holds the student's
     * deliveryAddressId when a shipment address exists.
     */
    var addressMode: Int? = -1

    @SuppressLint("SetTextI18n")
    override fun renderOverview(
        model: GetOverviewModel.OverViewModel?,
        savedSelectedState: GetOverviewModel.States
    ) {
        // Swaps the loading and no-connection views for the content before anything is bound.
        ll_data_present.visibility = View.VISIBLE
        ll_no_connection.visibility = View.GONE
        overViewModel = model
        shimmer_view_container.e()
        shimmer_view_container.visibility = View.GONE
        model?.overViewCourseModel?.metadata?.let { meta ->
            var trackEvent: HashMap<String, Any> = HashMap()
            listener?.showOverview(meta, model)
            iv_featured_course.visibility =
                if (meta.isFeatured == AppConstants.YesNo.YES.value) View.VISIBLE else View.GONE
            // Analytics failures are caught and logged so that they never stop the rest of the
            // overview from rendering.
            try {
                trackEvent["ACTION"] = "Particular Course Clicked"
                trackEvent["courseId"] = meta.id
                model?.overViewCourseModel?.details?.name?.let { trackEvent["courseName"] = it }
                trackEvent["hasCoupon"] = meta.hasCoupon
                trackEvent["hasViewed"] = meta.hasViewed
                meta.price?.let { trackEvent["coursePrice"] = it.toFloat() }
                // The payable amount is logged in whole units as a string, so 49900 is logged as
                // "499.0".
                model?.overViewCourseModel?.priceDetails?.let {
                    trackEvent["finalAmount"] = if(presenter.isStudent())
                        ((it.totalPayableAmount/100f).toString())
                    else
                        ((it.totalPayableAmount/100f).toString())
                }

                // clickSource is added only when it has text.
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
        // -1 when metadata is missing. This value is passed to every click handler that may
        // require sign-up.
        val shouldSignUp = model?.overViewCourseModel?.metadata?.showSignUp ?: -1
        // The new live card is bound first because the older liveCard is bound only when the new
        // one did not end up visible.
        bindLiveStreamNew(model?.overViewCourseModel?.goLiveCard)
        if(ll_live_stream_new.visibility != View.VISIBLE)
            bindLiveStream(model?.overViewCourseModel?.liveCard)
        bindZoomLiveCard(model?.overViewCourseModel?.zoomLiveCard)
        // Must be set before the upcoming-classes adapter and the change-delivery link read it
        // further down.
        isPurchased =
            model?.overViewCourseModel?.metadata?.isPurchased == AppConstants.YesNo.YES.value
        model?.overViewCourseModel?.upcomingLiveClasses?.let { upcomingModel ->
            tv_upcoming_label.text = upcomingModel.text
            upcoming_sub_heading.text = upcomingModel.subText
            upcomingModel.upcomingLiveClasses?.let {
                ll_upcoming_new.visibility = it.isNotEmpty().toVisibility()
                // "View more" appears only when there is more than one class and view-all is
                // enabled.
                tv_view_more_upcoming.visibility = ((it.size > 1)&& upcomingModel.isViewAllEnabled == AppConstants.YesNo.YES.value).toVisibility()

                freeContentAdapter?.setUpcomingClasses(true, isPurchased,it)
            }
        }
        model?.overViewCourseModel?.coownerMeta?.let {
            tv_faculties_label.text = it.header
            iv_faculties_new_badge.visibility = (it.isNew == true).toVisibility()
        }
        val coownerList = model?.overViewCourseModel?.coownerList
        // A null list hides the faculty section. An empty list still goes through clear and
        // setItems, and the section's visibility is left alone.
        if (coownerList != null) {
            facultyAdapter?.clear()
            facultyAdapter?.setItems(requireContext(), coownerList)
        } else {
            ll_faculties_rv.visibility=GONE
            ll_faculties_label.visibility=GONE
        }
        val like = model?.overViewCourseModel?.likes

        // Likes show only when there is an icon and a value that is neither empty nor "0". With an
        // icon but a null value, both views keep their previous visibility.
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

        val label = model?.overViewCourseModel?.label
        // A null label hides both views. A label with empty text hides only the text view and
        // leaves llLabel as it was.
        if (label == null) {
            llLabel.visibility = GONE
            tv_label_data.visibility = GONE
        }
        else {
            if (DateUtils.isTextNotEmpty(label.text)) {
                tv_label_data.visibility = View.VISIBLE
                tv_label_data.text = label.text
                // Colours are applied only when non-empty, and a non-empty value must be a string
                // Color.parseColor accepts, such as "#FF0000".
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

        // Category and sub-category names are joined with a trailing space each, for example
        // "Maths Algebra Physics ". An empty list hides the text.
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

        // Footer cards are copied into a new list before they are handed to the adapter. An empty
        // or null list hides the footer.
        if (model?.overViewCourseModel?.cardData == null) rv_footer.visibility = GONE
        else {
            model?.overViewCourseModel?.cardData?.let {
                if (it.size > 0) {
                    val dataReceived = ArrayList<CourseFooterModel>()
                    for (courseFooterModel2 in it) dataReceived.add(courseFooterModel2)
                    footerAdapter?.setItems(dataReceived)
                    rv_footer.visibility = VISIBLE
                } else rv_footer.visibility = GONE
            }
        }
        // ll_state_selection is written in several places below, and the last write that applies
        // wins. First non-empty states show it. Then physical delivery for a student decides it.
        // Then a student's saved shipment address hides it, and finally a stateOfPurchase hides
        // it.
        model?.overViewCourseModel?.let {
            ll_state_selection.visibility =
                if (it.states != null && it.states.isNotEmpty()) VISIBLE else GONE
        }
        // The selected state is kept for later purchase steps. "Purchasing in …" is shown only
        // when it has a name, and physical delivery below replaces that text with the
        // select-address prompt.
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
        // Reset on every render so that an address id from an earlier model does not survive into
        // this one. The shipment card starts hidden and is shown again only for a student who has
        // an address.
        addressMode = null
        cl_shipment_delivery.visibility = GONE

        model?.overViewCourseModel?.userShipmentAddress?.let {
            if (presenter.isStudent()) {
                cl_shipment_delivery.visibility = VISIBLE
                ll_state_selection.visibility = GONE
                tv_delivery_phone_number.text = it.phoneNumber
                tv_shipment_address.text = it.address
                addressMode = it.deliveryAddressId
                // The delivery address can be changed only before purchase.
                tv_change_delivery.visibility = (!isPurchased).toVisibility()
            }
        }

        if (null != model?.overViewCourseModel?.installments?.stateOfPurchase) {
            ll_state_selection.visibility = GONE
        }
        // The installment emblem is shown only to students, and its click handler is wired only
        // for them.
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

        // installmentData is rendered twice. This block serves students, and the next block serves
        // tutors, each with its own views and click handler.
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
                        onInstallmentsClick(data, this, it)
                    }
                }
            }
        } else {
            installments_title.visibility = GONE
            ll_payment_installments_tutor.visibility = GONE
        }



        // Only switches the view on. Any other value leaves its visibility as the layout or an
        // earlier render set it.
        if (model?.overViewCourseModel?.details?.isAvailableOnWeb == 1) {
            ll_view_on_web.visibility = VISIBLE
        }
        ViewUtils.loadImageWithResPlaceholder(iv_course_cover, model?.overViewCourseModel?.details?.thumbnail, R.drawable.course_placeholder)
        // A thumbnail removes the foreground overlay from the cover. Without one, the course name
        // is written on top of the placeholder.
        if(!TextUtils.isEmpty(model?.overViewCourseModel?.details?.thumbnail)){
            layout_iv_cover.foreground = null
        }else{
            tv_cover_course_name.text = model?.overViewCourseModel?.details?.name
        }
        tv_course_name.text = model?.overViewCourseModel?.details?.name
        listener?.onErrorMessage(model?.overViewCourseModel?.details?.name)
        if (TextUtils.isEmpty(model?.overViewCourseModel?.details?.shareUrl)) {
            ll_share_btn.visibility = GONE
            ll_share_course.visibility = GONE
        }
        else
        {
            couponCode = model?.overViewCourseModel?.details?.shareUrl
            ll_share_btn.visibility = VISIBLE
            ll_share_btn.setOnClickListener {
                onShareClick2(model, this@CourseOverviewFragment, it)
            }

            tv_emblem_viewAllCoupons.setOnClickListener {
                showBottomSheet(this@CourseOverviewFragment, it)
            }

            ll_share_course.setOnClickListener {
                onDefaultShareClick(this@CourseOverviewFragment, model, it)
            }
        }
        if (TextUtils.isEmpty(model?.overViewCourseModel?.details?.shareStatus)) tv_share_status.visibility = GONE
        else {
            tv_share_status.visibility = VISIBLE
            tv_share_status.text = model?.overViewCourseModel?.details?.shareStatus
        }
        // When there is no expiry, the duration is shown. When there is an expiry, the formatted
        // expiry date is shown. For a course bought in installments, the timing views are not
        // touched here.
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
            // "Read more" appears only when the description is cut short, and its label follows
            // the current trimmed state.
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
            onResourcesClick(shouldSignUp, this@CourseOverviewFragment, it)
        }


        // When sign-up is required, the content button asks the user to sign up and drops its
        // arrow.
        if (isFlagSet(shouldSignUp)) {
            viewContentText.text = getString(R.string.sign_up_to_see_course_contents)
            viewContentArrow.visibility = GONE
        }

        btn_view_content.setOnClickListener {
            onAllContentClick(shouldSignUp, this@CourseOverviewFragment, model, it)
        }
        // When any of the three counts is null, the counters keep whatever visibility they already
        // had.
        if (model?.overViewCourseModel?.resources?.videos == null || model.overViewCourseModel.resources.files == null || model.overViewCourseModel.resources.tests == null) {
        } else if ((model.overViewCourseModel.resources.videos == 0 && model.overViewCourseModel.resources.files == 0 && model.overViewCourseModel.resources.tests == 0) ||
            (model.overViewCourseModel.resources.videos > 0 && model.overViewCourseModel.resources.files > 0 && model.overViewCourseModel.resources.tests > 0)) {
            // Either no resource type or every resource type is present: show all three counters
            video_layout.visibility = VISIBLE
            file_layout.visibility = VISIBLE
            test_layout.visibility = VISIBLE
        } else {
            // Mixed counts, some zero and some positive: only the zero-count counters are hidden,
            // and the rest are left as they were.
            if (model.overViewCourseModel.resources?.videos == 0) video_layout.visibility = GONE
            if (model.overViewCourseModel.resources?.files == 0) file_layout.visibility = GONE
            if (model.overViewCourseModel.resources?.tests == 0) test_layout.visibility = GONE
        }


        // Each count goes over its label on two lines, so 12 shows as "12" with "Videos" below it.
        tv_num_videos.text = String.format("%d\nVideos", model?.overViewCourseModel?.resources?.videos)
        tv_num_files.text = String.format("%d\nFiles", model?.overViewCourseModel?.resources?.files)
        tv_num_tests.text = String.format("%d\nTests", model?.overViewCourseModel?.resources?.tests)
        var videoRestrictionModel = model?.overViewCourseModel?.videoRestrictionModel
        var hintModel = model?.overViewCourseModel?.samplingData
        // The video-restriction hint wins when web video or restriction is flagged and there are
        // restriction texts. Otherwise the sampling hint shows only when it is enabled, marked to
        // show and has hint text.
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
            showRestrictionTexts(shouldShowHint, hintModel, this, videoRestrictionModel, it)
        }

        var videoDisclaimerModel = model?.overViewCourseModel?.videoDisclaimerModel
        // The video disclaimer is shown only to students, and only when a disclaimer model is
        // present.
        val shouldShowVideoRestriction = videoDisclaimerModel!= null && presenter.isStudent()
        ll_student_video_restriction.visibility = shouldShowVideoRestriction.toVisibility()
        ll_student_video_restriction.setOnClickListener {
            showVideoDisclaimer(shouldShowVideoRestriction, videoDisclaimerModel, this, it)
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
                onResellerCallClick(this@CourseOverviewFragment, model, it)
            }
            // The permissions link appears with at least one shared permission. It reads as edit
            // when canEditPermissions is 1, and as view otherwise.
            if (model.overViewCourseModel?.createdBy?.sharedPermissions != null && model.overViewCourseModel.createdBy.sharedPermissions?.size ?: 0 >= 1) {
                tv_view_permissions.visibility = VISIBLE
                model.overViewCourseModel.metadata?.let {
                    if (it.canEditPermissions == 1) tv_view_permissions.text =
                        getString(R.string.edit_permissions) else tv_view_permissions.text =
                        getString(R.string.view_permissions)
                }
                tv_view_permissions.setOnClickListener {
                    onPermissionsClick(this@CourseOverviewFragment, model, it)
                }
            }
            else tv_view_permissions.visibility = GONE
        }
        // Picks one of four price layouts. With no priceDetails, both sections are hidden. When
        // isPreview is NO, the purchase view is shown. When it is a preview with both
        // resalePricing and isPriceDetails, the reseller preview is shown. Any other preview falls
        // to the last branch, which shows the purchase view again with its own dialogs.
        if (model?.overViewCourseModel?.priceDetails == null) {
            ll_un_purchased.visibility = GONE
            ll_price_preview.visibility = GONE
        } else if (model.overViewCourseModel.priceDetails.isPreview == AppConstants.YesNo.NO.value) {
            ll_un_purchased.visibility = VISIBLE
            ll_price_preview.visibility = GONE

            val coursePrice = model.overViewCourseModel.priceDetails.coursePrice
            val discount = model.overViewCourseModel.priceDetails.discount
            val internetHandlingCharges = model.overViewCourseModel.priceDetails.handlingCharges
            // coursePrice and discount are shown as they come, with two decimals, so 499.5 shows
            // as the currency symbol followed by "499.50". The payable totals below are divided by
            // 100 first.
            tv_price.text = String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)
            when {
                // The discount row is shown only for a discount above zero. Otherwise the row is
                // hidden.
                discount != null && discount > 0 -> tv_discount.text = String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                else -> ll_course_discount.visibility = GONE
            }

            if (internetHandlingCharges != null && internetHandlingCharges > 0) ll_internet_handling_charges.visibility = VISIBLE else ll_internet_handling_charges.visibility =
                GONE
            tv_internet_handling_charges.text = String.format("%s%.2f", getString(R.string.rupee_symbol), internetHandlingCharges)
            // Students see totalPayableAmount and tutors see totalAmount, both divided by 100, so
            // 49900 shows as "499.00". A tutor totalAmount of -1 hides the whole price-details
            // block instead.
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
                    // The string resource must carry markup so that getText returns a
                    // SpannedString. Each annotation with key "click" gets a ClickableSpan over
                    // the same character range. If the cast or span setup throws, the T&C text
                    // stays unset and the error is only logged.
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
                                params["courseId"] = getCourseId(this@CourseOverviewFragment)
                                params["courseName"] = model?.overViewCourseModel?.details?.name.toString()
                                getCourseStatus(this@CourseOverviewFragment)?.let {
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
                    // A ClickableSpan gets taps only with LinkMovementMethod. The transparent
                    // highlight keeps a coloured box from showing behind the link when it is
                    // pressed.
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
                tv_resale_pricing.setOnClickListener {
                    onCourseInfoClick(this@CourseOverviewFragment, model, it)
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

            // The wording depends on whether the reseller may change the price: 1 means editable.
            if (model.overViewCourseModel.metadata?.isPriceEditable ?: 0 == 1) {
                tvResellerText.text = getString(R.string.min_course_price_you_can_sell)
            } else {
                tvResellerText.text = getString(R.string.course_price_for_your_students)
            }

            // The minimum price is printed as it comes, with no decimal formatting, and the share
            // gets a percent sign, so 20 shows as "20%".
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
                    // The resale T&C checkbox starts checked.
                    cb_resale_t_c.isChecked = true
                    cb_resale_t_c.text = spannableStringBuilder
                    cb_resale_t_c.movementMethod = LinkMovementMethod.getInstance()
                    cb_resale_t_c.highlightColor = Color.TRANSPARENT
                }catch (e:Exception){
                    CallUtils.logError(e)
                }
            }
            if (model.overViewCourseModel.priceDetails.isPriceDetails == AppConstants.YesNo.YES.value) {
                ll_resale_price.visibility = VISIBLE
                val coursePrice = model.overViewCourseModel.priceDetails.coursePrice
                val discount = model.overViewCourseModel.priceDetails.discount
                // The resale price block needs both coursePrice and discount. If either is null,
                // the block is hidden.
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
        // paid amount and the receipt date are shown instead.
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
            val amount = model.overViewCourseModel?.paymentSummary?.amount
            // The amount is appended as it comes, with no division or decimal formatting.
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


        // Runs after the price block on purpose. A course bought in installments hides the
        // purchase and preview sections that the price block may just have shown, and shows the
        // installment summary in their place.
        if (isFlagSet(model?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            if (model?.overViewCourseModel?.installments?.paidInstallmentSummary != null) {
                rlPaymentSummary.visibility = GONE
                ll_un_purchased.visibility = GONE
                ll_price_preview.visibility = GONE
                ll_payment_summary.visibility = VISIBLE
                ll_installments_payment_summary.visibility = VISIBLE
                model?.overViewCourseModel?.installments?.paidInstallmentSummary?.info?.let {
                    // The info entries are read by position. Index 0 fills the total amount, 1 the
                    // installment paid and 2 the next installment. Any row beyond the list size is
                    // hidden, and the text colour falls back to a fixed colour when an entry gives
                    // none.
                    if(it.size >=1) {
                        llTotalAmount.visibility = VISIBLE
                        tvTotalAmountTitle.text = it[0].key
                        tvTotalAmount.text = it[0].value?.text
                        ViewUtils.setTextColor2(tvTotalAmount, it[0].value?.color, "#009AE0")
                    }else{
                        llTotalAmount.visibility = GONE
                    }


                    if(it.size >=2){
                    llInstallmentPaid.visibility = VISIBLE
                        tvInstallmentPaidTitle.text = it[1].key
                        tvInstallmentPaid.text = it[1].value?.text
                        ViewUtils.setTextColor2(tvInstallmentPaid, it[1].value?.color, "#009AE0")
                    }else{
                        llInstallmentPaid.visibility = GONE
                    }

                    if(it.size >= 3)
                    {
                        llNextInstallment.visibility = VISIBLE
                        tvNextInstallmentTitle.text = it[2].key
                        tvNextInstallment.text = it[2].value?.text
                        ViewUtils.setTextColor2(tvNextInstallment, it[2].value?.color, "#009AE0")
                    } else{
                        llNextInstallment.visibility = GONE
                    }
                }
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
        if (model?.overViewCourseModel?.chatUser == null) ll_chat.visibility = GONE
        else {
            ll_chat.visibility = VISIBLE
            val chatUser = model?.overViewCourseModel?.chatUser
            ll_chat.setOnClickListener {
                onTalkToTutorClick(shouldSignUp, this@CourseOverviewFragment, model, chatUser, it)
            }
        }

        // Only the first three free items are handed to the adapter. showMore is true when there
        // are more than three, and toggleFreeContent receives it when the container is clicked. An
        // empty list leaves the section untouched.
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

               // The adapter is injected before it is attached to the RecyclerView, so that it
               // binds with its dependencies in place.
               adapter = CourseBaseAdapter(dataReceived, this@CourseOverviewFragment, isPurchased , presenter.isTutor(), model?.overViewCourseModel?.metadata?.id ?:0 )
               adapter!!.inject(appComponent)
               rvFreeContent.layoutManager = LinearLayoutManager(requireContext())
               rvFreeContent.adapter = adapter
               llFreeContentContainer.visibility = VISIBLE
               llFreeContentContainer.setOnClickListener {
                   toggleFreeContent(this@CourseOverviewFragment, showMore, it)
               }
           }
        }
        // The tutor bottom button has a fixed priority. Setting a selling price comes first while
        // isResellerUpdated is 0, then publishing while isPublished is 0, then adding a preview
        // course. If none of these applies, the footer actions are shown instead.
        if (presenter.isTutor()) {
            tv_label_amount_payable.text = getString(R.string.student_pay)
            if (null != model && model.overViewCourseModel?.metadata?.isResellerUpdated == 0) {
                ll_bottom_btn.visibility = VISIBLE
                llFooterActionContainer.visibility = GONE
                btn_bottom.text = getString(R.string.set_selling_price)
                btn_bottom.setOnClickListener {
                    onSetPriceClick(this@CourseOverviewFragment, it)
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
                    onAddToMyCourseClick(this@CourseOverviewFragment, model, it)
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
            llFooterActionContainer.visibility= GONE
            llHeaderActionContainer.visibility = VISIBLE
            ll_share_btn_header.setOnClickListener {
                onShareClick(model, this@CourseOverviewFragment, it)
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
            // appears only when totalPayableAmount is above zero. At zero, its visibility is left
            // as it was.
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
                        onInstallmentPurchaseClick(this@CourseOverviewFragment, shouldSignUp, it)
                    }
                }
            } else model?.overViewCourseModel?.priceDetails?.let { priceDetails ->
                val totalPayableAmount = priceDetails.totalPayableAmount
                if (totalPayableAmount > 0) {
                    ll_bottom_btn.visibility = VISIBLE

                    listener?.onAmountUpdated(totalPayableAmount)
                    listener?.setCouponApplied(model?.overViewCourseModel?.metadata?.isRecommendedCourseAvailable?:0 == AppConstants.YesNo.YES.value)

                    model?.overViewCourseModel?.endSessionCard?.let {
                        showTrialPurchaseSheet(it,shouldSignUp)
                    }
                    btn_bottom.setOnClickListener {
                        onCompleteClick(model, this@CourseOverviewFragment, shouldSignUp, it)
                    }
                }
            }
        }

        // The purchase state is passed to the host last, after every view has been bound.
        if(null != model){
            model.overViewCourseModel?.installments?.stateOfPurchase?.let {
                listener?.showStates(it)
            }
        }
    }

    /**
     * Callbacks to the host screen for loading state, messages, amounts, coupons and course
     * details.
     */
    interface Listener {
        fun setLoading(isLoading: Boolean)
        fun showStates(states: GetOverviewModel.States?)
        fun showMessage(msg: String?, showContact: Boolean)
        fun hideContent()
        fun hideContent2()
        fun onActivityResultMessage(purchaseAmount: Int, courseName: String?)
        fun onCourseLoaded()
        fun showOverview(metadata: GetOverviewModel.MetaData?, model: GetOverviewModel.OverViewModel?)
        fun onCourseNameChanged(name: String?)
        fun clearCoupon()
        fun onCourseIdChanged(courseId: Int?)
        fun hideBottomSheet()
        fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks?)
        fun onAmountUpdated(amount: Long)
        fun getCourseId(): Long
        fun setCouponApplied(applied: Boolean)
        fun onErrorMessage(courseName: String?)
        fun onBackPressed()
        fun dismissSheet()
    }

    companion object{
        /**
         * The course id and name go into the arguments under the keys PARAM_COURSE_ID and
         * PARAM_COURSE_NAME.
         */
        fun newInstance(courseId: Int, isPurchased: Boolean, courseName: String?): CourseOverviewFragment{
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
