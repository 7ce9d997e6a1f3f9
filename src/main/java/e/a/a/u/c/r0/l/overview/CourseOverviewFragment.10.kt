package e.a.a.u.c.r0.l.overview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.shield.kyvjj.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tutoring.app.data.analytics.AnalyticsTracker2
import app.ui.base.BaseFragment
import com.tutoring.app.ui.feature.common.component.AppComponent
import app.course.attachments.CourseBaseAdapter
import com.tutoring.app.ui.feature.store.course.overview.cards.CourseCtaListener
import com.tutoring.app.ui.feature.store.course.overview.cards.CourseLiveCardListener
import com.tutoring.app.ui.feature.store.course.overview.coupons.CouponAdapter
import com.tutoring.app.ui.feature.store.course.overview.coupons.CouponItem
import com.tutoring.app.util.AppConstants
import com.tutoring.app.util.ChatDateFormatter
import com.tutoring.app.util.DateUtils
import com.tutoring.app.util.SourceTypeUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_online_overview.*
import java.util.ArrayList
import java.util.HashMap

class CourseOverviewFragment : BaseFragment(),
        CourseOverviewView,
        CourseBaseAdapter.ContentActionListener,
        CourseOverviewCallbacks.Listener,
        CourseOverviewAdapterListener.Listener,
        CouponCallbacks.Listener,
        CourseLiveCardListener.Listener,
        CourseCtaListener.Listener{

    lateinit var appComponent: AppComponent
    var disposables: CompositeDisposable? = null

    lateinit var listener: CourseOverviewListener
    var bottomSheetDialog: BottomSheetDialog? = null

    var adapter: CourseBaseAdapter? = null
    var couponCode: String? = null
    var overViewModel: GetOverviewModel.OverViewModel? = null
    var footerAdapter: CourseOverviewAdapterListener? = null
    var isPurchased: Boolean = false
    var courseName: String? = null
    var contentModel: ContentBaseModel? = null
    var testContent: ContentBaseModel? = null
    var pendingSaveAllowed: Boolean? = null
    var bottomSheetDialog2: BottomSheetDialog? = null
    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    lateinit var bottomSheetView: View
    lateinit var freeContentAdapter: CourseLiveCardListener

    var couponDialog: BottomSheetDialog? = null
    var presenter2: CourseAdapterListener?  = null
    var couponContainer: LinearLayout? = null
    var couponTextView: TextView? = null
    var couponEditText: EditText?= null
    var titleView: TextView?= null
    var priceAdapter: PriceAdapter? = null

    var courseStates: GetOverviewModel.States? = null
    var courseId = -1
    var addressMode: Int? = -1
    var isPaused = false

    /**
     * A non-null message means the coupon was removed, so the sheet is closed and a toast shown.
     * Price details reload in every case so the totals match the coupon state.
     */
    override fun onCouponRedeemed(code: String, msg: String?) {
        msg?.let {
            bottomSheetDialog2?.dismiss()
            showToast(getString(R.string.coupon_removed))
        }
        getPresenter().loadPriceDetails(courseId)
    }

    companion object Factory {

        fun newInstance(courseId: Int, isPurchased: Boolean, courseName: String?): CourseOverviewFragment {
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    interface CourseOverviewListener {

        fun setCouponApplied(isCouponApplied: Boolean)
        fun hideBottomSheet()
        fun clearCoupon()
        fun onCourseIdChanged(courseId: Int?)
        fun showMessage(message: String, shouldFinish: Boolean)
        fun setLoading(boolean: Boolean)
        fun showStates(states: GetOverviewModel.States)
        fun onCourseLoaded()
        fun showSocialLinks(it: GetOverviewModel.SocialLinks)
        fun showOverview(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
        fun onBackPressed()
        fun onCourseNameChanged(name: String)
        fun hideContent()
        fun hideContent2()
        fun onAmountUpdated(amount: Long)
        fun onErrorMessage(s: String)
        fun getCourseId(): Long
        fun onActivityResultMessage(requestCode: Int, toString: String)
        fun dismissSheet()
    }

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
     * Not idle when the swipe layout is missing as well as while it is refreshing, so callers
     * treat a missing view as busy.
     */
    override fun isSwipeRefreshIdle():Boolean =
            !(swipe_refresh_layout == null || swipe_refresh_layout.isRefreshing)

    fun initViews(view: View){
        setUnBinder(ButterKnife.bind(this,view))
        getActivityComponent().inject(this)
        getPresenter().attachView(this)
        setRootView(view as ViewGroup)
        appComponent = (this.activity?.application as ValmeraApplication).appComponent
    }

    fun  trackCourseEvent(eventName:String, courseId:Int, courseName:String?){
        val properties = HashMap<String, Any>()
        // A null name is left out because the map holds non-null values.
        properties["courseId"] = courseId
        if (courseName != null) {
            properties["courseName"] = courseName
        }
        getUxCamSingleton().logEvent(eventName, properties)
    }

    /**
     * Codes 112 and 104 only reload. Codes 122 and 123 also store ADDRESS_ID, which is -1 when the
     * extra is absent and null when no Intent came back. Code 123 then resumes checkout instead of
     * reloading, using -1 when showSignUp is unknown. A cancelled 122 or 123 still reloads.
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CourseOverviewListener; otherwise this throws, so the
        // lateinit listener is always set once attach succeeds.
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
     * The presenter is destroyed and pending Rx work disposed before the base class tears down.
     */
    override fun onDestroy() {
        getPresenter().destroy()
        disposables?.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        // Recorded so onResume reloads only after a real pause, not on the first resume.
        isPaused = true
        shimmer_view_container.stopShimmer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if(isPaused){
            retryLoad()
            isPaused = false
        }
        // Restarted on every resume because onPause always stops it.
        shimmer_view_container.startShimmer()
    }

    fun showRestrictionsDialog(overviewRestrictionsList: List<GetOverviewModel.OverviewRestrictionInfoModel>) {
        // Returns without a dialog when the fragment is not attached to an activity.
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
            for (attemptRestrictionModel: GetOverviewModel.OverviewRestrictionInfoModel in overviewRestrictionsList) {
                items.add(RestrictionHeaderItem(attemptRestrictionModel.subHeading, false))
                attemptRestrictionModel.textList?.forEachIndexed { index, value2 ->
                    items.add(RestrictionItem(value2, index + 1))
                }
            }
        }

        //setting adapter
        recipientsRV.adapter = RestrictionsAdapter(items)
        bottomSheetView.findViewById<TextView>(R.id.tv_done).setOnClickListener { bottomSheetDialog?.dismiss() }
        bottomSheetDialog?.setContentView(bottomSheetView)
        bottomSheetDialog?.show()
    }

    override fun onDownloadRequested(data: ContentBaseModel, saveOffline: Boolean) {
        // Kept so the code-73 permission result can resume the same attempt after the user grants
        // storage access.
        testContent = data
        pendingSaveAllowed = saveOffline

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            routeContentAttempt(data, saveOffline)
        } else {
            // Request code 73 must match the branch in onPermissionResult that calls
            // routeContentAttempt.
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
        presenter2?.updateCourse(progress, response)
    }

    override fun onPriceDetailsLoaded(response: CouponsModel) {
        val tempList = ArrayList<CouponPriceDetail>()
        // Every entry except the last fills the price list; the last entry is the amount-payable
        // row. With 3 entries, indices 0 and 1 go to the adapter and index 2 to the payable views.
        // With 1 entry, the do-while is skipped and the adapter gets an empty list.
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

    override fun onCouponValidated(result: CouponsModel) {
        result.coupon?.let {coupon ->
            if (coupon.code != null && coupon.redeemId != null) {
                getPresenter().removeCoupon(coupon.code!!, coupon.redeemId!!)
            }
        }
    }

    /**
     * The overview is reloaded, and the local flag is updated at once so the button changes
     * without waiting for the reload.
     */
    override fun onLikeChanged(liked: Int) {
        retryLoad()
        overViewModel?.overViewCourseModel?.metadata?.setLiked(liked)
        overViewModel?.overViewCourseModel?.metadata?.let { metadata ->
            when {
                // Only a value of 1 counts as liked and shows the "unlike" styling; any other
                // value shows the "like" styling.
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
     * 69 re-clicks the receipt download, 72 opens the stored PDF, and 73 resumes the stored
     * content attempt. A denial only shows a toast.
     */
    override fun onPermissionResult(requestCode: Int, isAllGranted: Boolean) {

        if(requestCode == 1){
            if(!isAllGranted){
                showToast(getString(R.string.camera_storage_permission_required_for_chat_funtionality))
            }else{
                tv_chat.performClick()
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
                    adapter?.openPdf(requireContext(), model, this)
                }
            }
        }
        if (requestCode == 73) {
            if (!isAllGranted) {
                showToast(getString(R.string.storage_permission_required_test_msg))
            } else {
                val content = testContent
                val save = pendingSaveAllowed
                // Both values are set together in onDownloadRequested. If either is null there is
                // no pending attempt, so nothing runs.
                if (content != null && save != null) {
                    routeContentAttempt(content, save)
                }
            }
        }
    }

    fun shareCourse(courseName:String?) {
        val properties = HashMap<String, Any>()
        properties["courseId"] = courseId
        // A null name is logged as the text "null", because toString on a nullable String does not
        // throw.
        properties["courseName"] = courseName.toString()
        if(getPresenter().isStudent()){
            properties["ACTION"] = "Send Whatsapp Student"
            AppConstants.logStudentEvent(requireContext(), "Share course click student")
        }else if (getPresenter().isTutor()){
            properties["ACTION"] = "Send Whatsapp Tutor"
            AppConstants.logTutorEvent(requireContext(), "Share course click tutor")
        }
        // The status is added only when a label is available.
        getStatusLabel()?.let {
            properties["courseStatus"] = it
        }
        AnalyticsTracker2.logShareCourse(requireContext(), properties)
        // A link is shared only when a coupon code is set; TextUtils.isEmpty treats null and ""
        // alike.
        if (!TextUtils.isEmpty(couponCode)) {
            ChatDateFormatter.getInstance().shareCourseLink(isPurchased, courseName, couponCode, requireContext())
        }
    }

    override fun onVideoClicked(data: ContentBaseModel) {
        val maxVideoCount: Int = data.videoMaxCount?.toInt() ?: -1
        val restrictedDuration: Long = data.videoMaxDuration ?: -1L

        // The source is tagged as course before playback so the player reports it under this
        // course.
        data.sourceType = SourceTypeUtils.parseSourceType(AppConstants.ContentSource.COURSE.value)
        if(getPresenter().isTutor()) AppConstants.logTutorEvent(context, "Video Clicked") else AppConstants.logStudentEvent(context, "Video Clicked")
        if(getPresenter().isStudent()) AppConstants.logStudentEvent(context, "Video play student")
        // YouTube videos open by extracted video id; EXO_HOSTED and any other type go to the
        // ExoPlayer screen with request code 71.
        if (data.videoType.equals(ChatDateFormatter.VideoType.YOUTUBE.type)) {
            startActivity(
                Intent(context, PlayVideoActivity::class.java).putExtra("PARAM_SOURCE", "Course")
                    .putExtra("PARAM_SOURCE_ID", courseId.toString())
                    .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                    .putExtra("PARAM_VIDEO_ID", DateUtils.getYoutubeVideoId(data.url))
            )
        } else if( data.videoType.equals(ChatDateFormatter.VideoType.EXO_HOSTED.type)) {
            // A saved position equal to the full duration means the video was finished, so it
            // restarts from 0 instead of opening at the end.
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

}
