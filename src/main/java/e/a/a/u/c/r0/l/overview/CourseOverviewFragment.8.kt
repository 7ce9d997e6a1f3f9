package e.a.a.u.c.r0.l.overview

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.shield.app.R
import app.client.core.ViewIds
import app.ui.base.BaseFragment
import app.client.core.ui.common.di.component.AppComponent
import app.client.core.ui.common.utils.StringUtils
import app.client.core.ui.common.utils.decoration.SpacingItemDecoration
import app.client.core.ui.common.store.course.overview.cards.CourseLiveCardListener
import app.client.core.ui.common.store.course.overview.cards.CourseCtaListener
import app.client.core.ui.common.store.course.overview.coupons.CouponItem
import app.client.core.ui.common.store.course.overview.coupons.CouponItemAdapter
import app.course.attachments.CourseBaseAdapter
import app.client.core.util.SourceTypeUtils
import app.client.core.util.DeeplinkHandler
import app.client.core.util.CallUtils
import java.util.ArrayList

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, CourseBaseAdapter.ContentActionListener,
    CourseOverviewListenerAdapter.Listener, CourseOverviewAdapterListener.Listener, CouponCallbacks.Listener,
    CourseLiveCardListener.Listener, CourseCtaListener.Listener {

  private var courseStates: GetOverviewModel.States? = null

  private var courseId: Int = -1

  private var couponApplied: Boolean = false

  internal lateinit var appComponent: AppComponent

  private var listener: CourseOverviewListener? = null

  private var couponCode: String? = null

  private var checkoutMessage: String? = null

  private var addressMode: Int? = -1

  private var courseName: String? = null

  private var couponState: Int = 0

  private var testContent: ContentBaseModel? = null

  interface CourseOverviewListener {
    fun onErrorMessage(msg: String)

    fun onAmountUpdated(amount: Long)

    fun onCourseIdChanged(courseId: Int?)

    fun onCourseNameChanged(courseName: String?)

    fun showMessage(message: String, isGaNeeded: Boolean)

    fun onActivityResultMessage(state: Int, message: String?)

    fun onCourseLoaded()

    fun setCouponApplied(isCouponApplied: Boolean)

    fun onBackPressed()

    fun showStates(state: GetOverviewModel.States)

    fun getCourseId(): Long

    fun setLoading(isLoading: Boolean)

    fun clearCoupon()

    fun hideContent()

    fun hideContent2()

    fun showOverview(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)

    fun dismissSheet()

    fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks)

    fun hideBottomSheet()
  }

  private var bottomSheetDialog2: BottomSheetDialog? = null

  private var couponDialog: BottomSheetDialog? = null

  private var presenter2: CourseOverviewAdapterListener? = null
  private var couponContainer: LinearLayout? = null
  private var couponTextView: TextView? = null
  private var couponEditText: EditText? = null
  private var titleView: TextView? = null


  private var priceAdapter: PriceAdapter? = null

  private var bottomSheetDialog3: BottomSheetDialog? = null

  private var bottomSheetBehavior: BottomSheetBehavior<*>? = null

  private var bottomSheetView: View?=null
  private var couponAdapter: CourseOverviewListenerAdapter? = null


  fun setupBottomSheet() {
    bottomSheetDialog3 = BottomSheetDialog(requireContext())

    bottomSheetView = layoutInflater.inflate(R.layout.reseller_coupons, null)
    bottomSheetDialog3?.setContentView(bottomSheetView!!)

    // The parent is the container the dialog wraps the content in. Clearing its colour leaves only
    // the inflated layout's background visible.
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

    // The behaviour is taken from that container, and the sheet starts hidden until shown.
    bottomSheetBehavior = BottomSheetBehavior.from(parent)
    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

    parent.findViewById<ImageView>(R.id.button).setOnClickListener { view ->
      closeOverviewDialog(this, view)
    }
  }

  override fun startAgoraLive(upcomingLiveModel: UpcomingLiveModel, position: Int) {

    upcomingLiveModel.liveCard?.cta?.deeplink?.let { deeplink ->

      when (deeplink.screen) {
        "AGORA_LIVE", "AGORA_NEW" -> {
          // Live screens are started explicitly so the course name from this fragment's arguments
          // travels as PARAM_BATCH_NAME. If no intent resolves, nothing starts.
          requireContext().let { context ->
            DeeplinkHandler.getDeeplinkIntent(context, deeplink)?.apply {
              putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME"))
            }?.let {
              startActivity(it)
            }
          }
        }

        else -> {
          // Every other screen is handled by the shared deeplink handler.
          DeeplinkHandler.openDeeplink(requireContext(), deeplink)
        }
      }
    }
  }

  override fun renderCoupons(firstApiCall: Boolean, couponsData: CourseCouponsModel?) {
    // Loading is cleared before the null check, so the paging guard reopens even when no data
    // arrives.
    presenter.setLoading(false)
    couponsData?.also {
      when {
        presenter.isStudent() -> {
          // The first call replaces the list and sets up labels and prices. Later pages only
          // append.
          if (firstApiCall) {

            couponsData.data?.label?.apply {
              // A label without text hides the assigned-coupon row. Otherwise the icon falls back
              // to ic_promo_code_tag and the link colour to "#da4d26".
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
                // A lone entry without a coupon hides the row. The row is also hidden when
                // couponAdapter is null, because the elvis branch runs then too.
                couponAdapter?.takeIf { couponList[0].coupon != null }?.apply {
                  setCoupons(couponList)
                } ?: run {
                  requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display).visibility = View.GONE
                }
              } else {
                couponAdapter?.setCoupons(couponList)
              }

              // Price details are read only from the first coupon, so the list must hold at least
              // one item here.
              couponList[0].priceDetails?.also { priceDetailsList ->
                requireView().findViewById<LinearLayout>(ViewIds.llStudentPriceDetails).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.llTutorPriceDetails).visibility = View.GONE

                val listExceptLast = arrayListOf<CouponPriceDetail>().apply {
                  // Assumes a non-empty list. Every entry but the last goes to the adapter, e.g.
                  // with 3 entries, indices 0 and 1 are listed. For a single entry the range 0..-1
                  // is empty, so the adapter gets an empty list.
                  for (index in 0..priceDetailsList.size - 2) {
                    add(priceDetailsList[index])
                  }
                }
                // The last price entry is the amount payable and is shown on its own, e.g. entry 2
                // of 3.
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
              // The container stays visible unless the count is exactly 0. A null count also shows
              // it.
              visibility = StringUtils.toVisibility(couponsData.data?.inVisibleCouponCount != 0)
            }
            couponTextView?.text = couponsData.data?.label?.text
            couponEditText?.setText(couponsData.data?.label?.code)
            // Puts the cursor after any prefilled code, or at 0 when there is none.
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

              // By Kotlin's nullable toString, a missing code becomes the text "null" here.
              val initialCCError = couponsData.data?.label?.code.toString()
              titleView?.let { it1 ->
                couponEditText?.addTextChangedListener(
                    CouponTextWatcher(initialCCError,
                        it1, couponsData, this@CourseOverviewFragment))
              }
            }

            // The dialog list is updated only once the coupon dialog exists.
            if (couponDialog != null) presenter2?.setCoupons(couponsData.data?.couponsList)
          } else {
            if (couponDialog != null) presenter2?.addCoupons(couponsData.data?.couponsList)
          }
        }
      }
    }
  }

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

  override fun applyCoupon(couponsModel: CouponsModel) {
    couponsModel.coupon?.code?.let { code ->
      presenter.applyCoupon(code, courseId, courseName)
    }
  }

  fun handleCheckout(state: Int, isCouponApplied: Boolean) {
    // The default -1 is forwarded only if StringUtils.isValid accepts it.
    if (StringUtils.isValid(addressMode)) {
      listener?.onCourseIdChanged(addressMode)
    }
    listener?.showMessage("fb_mobile_initiated_checkout", couponApplied)
    // A login-gated state opens the login deeplink and skips the checkout callbacks.
    if (StringUtils.requiresLogin(state)) {
      openLoginDeeplink("Buy Course")
    } else {
      // The coupon result message is sent only when a coupon was applied.
      if (isCouponApplied) {
        listener?.onActivityResultMessage(couponState, checkoutMessage)
      }
      listener?.onCourseLoaded()
    }
  }


  fun routeContentAttempt(it: ContentBaseModel, isReattempt: Boolean) {
    when {
      // With -1 total attempts, the choice rests on scoredMarks alone: no score opens the test, a
      // score opens stats.
      it.totalAttempts == -1 -> {
        when (it.scoredMarks) {
          null -> openTest(it)
          else -> openTestStats(it)
        }
      }
      // At least one attempt is used. Students may attempt again, while others see stats. If no
      // attempt is used yet, the test opens.
      it.numberOfAttemptsRemaining < it.totalAttempts -> {
        when {
          presenter.isStudent() -> openTest(it)
          else -> openTestStats(it)
        }
      }
      else -> openTest(it)
    }
  }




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
        // Spacing is added only while the fragment has a context.
        spaceDecoration?.let { requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display)?.addItemDecoration(it) }
        couponAdapter =
            CourseOverviewListenerAdapter(requireContext(), ArrayList<CouponsModel>(), this)
        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display)?.adapter = couponAdapter

        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
          override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Holds only because setupCouponSection sets a LinearLayoutManager on this list first.
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            val visibleItemCount = linearLayoutManager.findLastVisibleItemPosition()
            // True while the end has NOT been reached, and true when there is no adapter. Example:
            // 10 items with position 9 visible gives 9 + 1 == 10, so the value is false and the
            // next page loads. An empty list reports -1, and -1 + 1 equals 0, so it also counts as
            // the end.
            val total = recyclerView.adapter
                ?.let { visibleItemCount + 1 == it.itemCount }?.not() ?: true

            // Load the next page once the last coupon is visible
            if (!total && !presenter.isLoading() && presenter.hasMore()) {
              presenter.fetchCoupons(false, courseId)
            }
          }
        })
      }

      presenter.isTutor() -> {
        // Tutors get coupon details and the sheet instead of the student's horizontal list, so
        // both student lists are hidden.
        presenter.fetchCouponDetails(courseId)
        requireView().findViewById<View>(ViewIds.couponRecyclerView).visibility = View.GONE
        requireView().findViewById<RecyclerView>(ViewIds.rv_coupon_display).visibility = View.GONE
        showCouponSheet()
        requireView().findViewById<TextView>(ViewIds.tvAnotherCoupon).setOnClickListener { view ->
          onCouponAnotherClick(this, view)
        }
      }
    }
  }

  fun copyCouponCode() {
    // Null and empty codes are both skipped, so nothing is copied and no toast is shown.
    if (!TextUtils.isEmpty(couponCode)) {
      CallUtils.copyToClipboard(requireContext(), couponCode)
      showToast(getString(R.string.copied_to_clipboard))
    }
  }

  companion object Factory {

    /**
     * PARAM_COURSE_NAME stored here is later read back when a live session starts.
     */
    fun newInstance(courseId: Int, isOverView: Boolean, courseName: String?): CourseOverviewFragment {
      val args = Bundle()
      args.putInt("PARAM_COURSE_ID", courseId)
      args.putString("PARAM_COURSE_NAME", courseName)
      val fragment = CourseOverviewFragment()
      fragment.arguments = args
      return fragment
    }
  }

  override fun hideRefreshing() {
    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing = false
  }


  override fun showNoConnection(appErrorMsg: String?) {
    requireView().findViewById<LinearLayout>(ViewIds.ll_data_present).visibility = View.GONE
    requireView().findViewById<LinearLayout>(ViewIds.ll_no_connection).visibility = View.VISIBLE
    requireView().findViewById<TextView>(ViewIds.tv_no_connection_msg).text = appErrorMsg
  }
}
