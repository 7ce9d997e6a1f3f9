package e.a.a.u.c.r0.l.overview

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResalePricingModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.shield.app.R
import com.app.core.ViewIds
import app.ui.base.BaseFragment
import com.app.core.ui.feature.common.di.AppComponent
import app.course.attachments.CourseBaseAdapter
import com.app.core.ui.feature.store.course.overview.adapters.CourseCtaListener
import com.app.core.ui.feature.store.course.overview.adapters.FreeContentAdapter
import com.app.core.ui.feature.util.StringUtils
import com.app.core.utils.DeeplinkHandler
import com.app.core.utils.SourceTypeUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, CourseBaseAdapter.OnCourseContentCallbacks, CouponAdapter.Listener, OnCourseAdapterListener.Listener, CouponCallbacks.Listener, FreeContentAdapter.Listener, CourseCtaListener.Listener {
    var appComponent: AppComponent? = null
    var listener: CourseOverviewListener? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    var adapter: CourseBaseAdapter? = null
    var overViewModel: GetOverviewModel.OverViewModel? = null
    var footerAdapter: FooterAdapter? = null
    var couponCode: String? = null
    var redeemId: String? = null
    var couponState: Int = 0
    var couponApplied: Boolean = false
    var contentModel: ContentBaseModel? = null
    var courseId: Int = -1
    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>
    var bottomSheetDialog2: BottomSheetDialog? = null
    var presenter2: OnCourseAdapterListener? = null
    var couponEditText: EditText? = null
    var titleView: TextView? = null
    var priceAdapter: PriceAdapter? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    var couponAdapter: CouponAdapter? = null
    var freeContentAdapter: FreeContentAdapter? = null

    interface CourseOverviewListener {
        fun dismissSheet()
        fun getCourseId(): Long
        fun hideBottomSheet()
        fun hideContent()
        fun hideContent2()
        fun onActivityResultMessage(state: Int, message: String?)
        fun onAmountUpdated(amount: Long)
        fun onBackPressed()
        fun onCourseIdChanged(courseId: Int?)
        fun onCourseLoaded()
        fun onCourseNameChanged(courseName: String)
        fun onErrorMessage(message: String)
        fun setCouponApplied(state: Boolean)
        fun setLoading(state: Boolean)
        fun showMessage(message: String, string: Boolean)
        fun showOverview(metaData: GetOverviewModel.MetaData, overviewModel: GetOverviewModel.OverViewModel?)
        fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks?)
        fun showStates(states: GetOverviewModel.States)
        fun clearCoupon()
    }

    /**
     * Runs only while the fragment's view exists, since every lookup below ends in !!. A null data
     * skips all coupon binding, but the view-count events at the end still run.
     */
    override fun onCourseCouponsLoaded(couponsModel: CourseCouponsModel?) {
        val data = couponsModel?.data
        if (data != null) {
            // Set whenever coupon data arrives, even if it carries no label.
            couponApplied = true
            val anyorNull = data.label

            if (anyorNull != null) {
                couponCode = anyorNull.text
                redeemId = anyorNull.redeemId

            }
            if(anyorNull?.text != null){

            }
            else{
                // A label without text hides the whole assigned-coupon row.
                view?.findViewById<RelativeLayout>(ViewIds.llCouponAssigned)!!.visibility=View.GONE
            }
            // No label means no applied coupon, so any earlier code and redeem id are cleared.
            if(anyorNull == null){
                couponCode = null
                redeemId = null
            }
            view?.findViewById<TextView>(ViewIds.tvCouponCode)!!.text = anyorNull?.text // code
            // Falls back to the stock apply text when the label has no link text.
            val couponAction = anyorNull?.linkText
                ?: getString(
                    R.string.apply_caps)

            SourceTypeUtils.setTextColorOrDefault(view?.findViewById<TextView>(ViewIds.tvCouponAction), anyorNull?.linkTextColor, "#009AE0")
            val couponText = anyorNull?.secondaryText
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

            // This is a first value; the installment or submit-button branch below can replace it.
            view?.findViewById<Button>(ViewIds.btn_bottom)!!.text = data.label?.submitButton?.text

            data.couponsList?.getOrNull(0)?.priceDetails?.let{
                view?.findViewById<LinearLayout>(ViewIds.llStudentPriceDetails)!!.visibility=View.VISIBLE
                view?.findViewById<LinearLayout>(ViewIds.llTutorPriceDetails)!!.visibility=View.GONE
                // Every entry but the last goes to the list; the last one is the amount payable
                val list: ArrayList<CouponPriceDetail> = arrayListOf()
                // With three entries, entries 0 and 1 go to the price list and entry 2 fills the
                // payable row.
                for (i in 0 until it.size -1 )
                {
                    list.add(it[i])
                }
                val priceDetail=it[it.size-1]
                view?.findViewById<TextView>(ViewIds.tvStudentAmountPayable)!!.text= priceDetail.label
                view?.findViewById<TextView>(ViewIds.tvStudentAmountPayableAmount)!!.text=priceDetail.value

                priceAdapter?.updateItems(list)


            }

            view?.findViewById<TextView>(ViewIds.tvCouponAction)!!.setOnClickListener { onCouponActionClick(couponAction, this, anyorNull, it) }

            val purchasedViaInstallment = overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment
            // Installment data wins: when it applies, return@installment skips the submit button's
            // amount and text. Without installment data, the submit button decides both.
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
            // State 1 needs both a redeem id and a code. Otherwise both become empty strings
            // rather than null, so listeners never receive null here.
            if (redeemId != null && couponCode != null) {
                couponState = 1
            } else {
                couponState = 0
                redeemId = ""
                couponCode = ""
            }

            listener?.onCourseNameChanged(redeemId.orEmpty())
            listener?.onActivityResultMessage(couponState, couponCode)

        }
        if (getOverviewPresenter().shouldLogEvents()) {
            listener?.showMessage("viewed_one_course", couponApplied)
            // The count goes up by one on every call for this course id. From the third call on,
            // the repeat event fires every time, not only once.
            getDataManager().setCourseViewCount(courseId, getDataManager().getCourseViewCount(courseId) + 1)
            if (getDataManager().getCourseViewCount(courseId) >= 3) {
                listener?.showMessage("viewed_course_repeatedly", couponApplied)

            }
        }
    }

    override fun onDownloadClicked(context: Context, contentBaseModel: ContentBaseModel) {
        contentModel = contentBaseModel
        // Without write-storage permission, the download does not start here; permission is asked
        // for instead.
        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            adapter?.startDownload(context, contentBaseModel, this)
        } else {
            // Storage access is asked for before the download can start
            val permissions = getOverviewPresenter().getPermissionsToRequest("android.permission.WRITE_EXTERNAL_STORAGE")
            askPermissions(72, *permissions)
        }
    }

    fun showResalePricing(resalePricingModel: ResalePricingModel) {
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val child = layoutInflater.inflate(R.layout.layout_bottom_sheet_resale_pricing, null)
        val tvPrice = child.findViewById<TextView>(R.id.tv_price)
        val min = resalePricingModel.minPrice
        // With a min price of 500, this reads as the rupee symbol, a space, then 500/-.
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

        // Both null and empty descriptions hide the info row.
        if(!resalePricingModel.description.isNullOrEmpty()){
            child.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.VISIBLE
            child.findViewById<TextView>(R.id.tv_discount_price_info).text = resalePricingModel.description
        }else{
            child.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.GONE

        }
        child.findViewById<TextView>(R.id.btn_done).setOnClickListener { view ->
            onDoneClick(
                this,
                view
            )
        }
        bottomSheetDialog?.setContentView(child)
    }


    override fun openLiveDeeplink(model: UpcomingLiveModel, position: Int) {
        val deeplink = model.liveCard?.cta?.deeplink
        // With no deeplink on the card's call to action, a tap does nothing.
        if (deeplink != null) {
            DeeplinkHandler.handleDeeplink(requireContext(), deeplink, null)
        }
    }


    fun retryLoad() {
        setLoading(false)
        dismissAll()

    }

    override fun onContentItemClick(contentBaseModel: ContentBaseModel, isSelected: Boolean) {
        downloadContent(contentBaseModel, isSelected)
    }

    fun bindZoomLiveCard(liveCard: BatchDetailsModel.LiveCard?) {
        // A null card hides the live block and nothing else is bound.
        liveCard?.let {
            view?.findViewById<View>(ViewIds.ll_zoom_live_new)!!.visibility = View.VISIBLE
            val llZoomLive = view?.findViewById<View>(ViewIds.ll_zoom_live_new)!!
            val appCompatImageView = llZoomLive.findViewById<ImageView>(R.id.iv_thumbnail_zoom)
            val zoomText = llZoomLive.findViewById<TextView>(R.id.tv_zoom_text)
            val startZoom = llZoomLive.findViewById<TextView>(R.id.tv_start_zoom)
            // Text is replaced only when the card has some, so the layout's own text stays
            // otherwise.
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
                // An empty call-to-action text leaves the button's visibility as it was, but the
                // click still opens the card deeplink.
                if (it.text.isNullOrEmpty().not()) {
                    startZoom.visibility = View.VISIBLE
                    startZoom.text = liveCard.cta.text
                }
                startZoom.setOnClickListener {
                    openCardDeeplink(liveCard, this, it)
                }
            } ?: run {
                startZoom.visibility = View.GONE
            }
            // This listener sits on ll_zoom_live, not on ll_zoom_live_new, which is shown above.
            view?.findViewById<View>(ViewIds.ll_zoom_live)!!.setOnClickListener {
                openLiveCardDeeplink(liveCard, this, it)
            }

        } ?: run {
            view?.findViewById<View>(ViewIds.ll_zoom_live_new)!!.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Only the course id and name go into the arguments. The name may be null.
         */
        fun newInstance(courseId: Int, isPurchased: Boolean, orderCourseName: String?): CourseOverviewFragment {
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", orderCourseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
