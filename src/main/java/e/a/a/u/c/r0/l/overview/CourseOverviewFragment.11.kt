package e.a.a.u.c.r0.l.overview

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.core.main.ViewIds
import app.ui.base.BaseFragment
import app.course.attachments.CourseBaseAdapter
import app.core.main.ui.features.store.course.overview.widgets.CourseCtaListener
import app.core.main.ui.features.store.course.overview.widgets.CourseLiveCardListener
import app.core.main.util.EventLogger
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.shield.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    CourseBaseAdapter.ContentActionListener,
    CourseDetailsAdapter.Listener,
    CourseOverviewAdapterListener.Listener,
    CouponCallbacks.Listener,
    CourseLiveCardListener.Listener,
    CourseCtaListener.Listener {

    internal var overviewAdapter: CourseOverviewAdapterListener? = null

    var listener: CourseOverviewListener? = null

    private var titleView: TextView? = null

    internal var priceAdapter: PriceAdapter? = null

    internal var overViewModel: GetOverviewModel.OverViewModel? = null
    private var courseName: String? = null

    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    interface CourseOverviewListener {
        fun onCourseLoaded()

        fun hideContent()

        fun addToMyCourse()

        fun clearCoupon()

        fun getCourseId(): Long

        fun onErrorMessage(message: String)

        fun onBackPressed()

        fun onCourseIdChanged(courseId: Int?)

        fun onCourseNameChanged(name: String)

        fun showMessage(message: String, isSuccess: Boolean)

        fun onAmountUpdated(amount: Long)

        fun setCouponApplied(applied: Boolean)

        fun setLoading(isLoading: Boolean)

        fun dismissSheet()

        fun onActivityResultMessage(resultCode: Int, message: String)

        fun hideBottomSheet()

        fun showStates(states: GetOverviewModel.States)

        fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks)

        fun showOverview(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
    }

    fun showLiveCardDialog(card: BatchDetailsModel.LiveCard) {
        val dialog = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_video_course_buy, null)
        val btnBuy: Button = view.findViewById(R.id.btn_purchase)
        val btnCancel: TextView = view.findViewById(R.id.btn_go_back)
        val title: TextView = view.findViewById(R.id.title_tv)
        val description: TextView = view.findViewById(R.id.description_tv)
        title.text = getString(R.string.live_classes)
        description.text = card.eligibilityText
        // Only the value 1 offers a recharge with a dismiss option. Any other value shows a single
        // OK button.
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

        btnCancel.setOnClickListener { onCancelClick(dialog, it) }
        // The card goes with the click, so the handler sees the same eligibility data the sheet
        // showed.
        btnBuy.setOnClickListener { onRechargeClick(card, this, dialog, it) }

        dialog.apply {
            setContentView(view)
            show()
        }
    }

    override fun onAddToMyCourseClicked() {
        // The event is logged only for logged-in users, but the listener is told in every case.
        if (getPresenter().isUserLoggedIn()) {
            EventLogger.logEvent(requireContext(), "Add to my course")
        }
        listener?.addToMyCourse()
    }

    override fun onContentSelected(contentBaseModel: ContentBaseModel) {
    }

    override fun onContentOpened(contentBaseModel: ContentBaseModel) {
    }

    fun showPriceDetails() {
        val priceItems = overViewModel
            ?.overViewCourseModel?.priceDetailsForGuest?.couponsList?.get(0)
            ?.priceDetails
        priceItems?.let {
            // Runs only when the first coupon entry has price details. That list must be
            // non-empty, or reading its last entry throws. The view must exist, since each lookup
            // is force-unwrapped.
            getView()?.findViewById<LinearLayout>(ViewIds.llStudentPriceDetails)!!.visibility = View.VISIBLE
            // The last entry is the amount payable; the rest go to the price list
            val payingAmount = priceItems[priceItems.size - 1]
            getView()?.findViewById<TextView>(ViewIds.tvStudentAmountPayable)!!.text = payingAmount.label
            getView()?.findViewById<TextView>(ViewIds.tvStudentAmountPayableAmount)!!.text = payingAmount.value
            // This removes the entry from the list held in overViewModel itself, not from a copy.
            // Each call therefore shortens the model's list by one. For example, four entries show
            // three rows plus the payable line, and the next call would find only three.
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


    companion object Factory {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
        @JvmStatic
        fun newInstance(courseId: Int, inBatches: Boolean, courseName: String?): CourseOverviewFragment {
            // The values go in the arguments bundle so the fragment can be recreated with them. A
            // null course name is stored as null.
            val bundle = Bundle()
            bundle.putInt(PARAM_COURSE_ID, courseId)
            bundle.putString(PARAM_COURSE_NAME, courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
