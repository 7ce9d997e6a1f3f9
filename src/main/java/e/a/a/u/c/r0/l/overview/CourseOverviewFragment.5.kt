package e.a.a.u.c.r0.l.overview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.custom.HeightWrappingViewPager
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.shield.kyvjj.R
import app.client.core.ViewIds
import app.ui.base.BaseFragment
import app.client.core.ui.common.offline.download.AppComponent
import app.client.core.ui.common.store.course.overview.live.CourseLiveCardListener
import app.client.core.ui.common.store.course.overview.live.CourseCtaListener
import app.course.attachments.CourseBaseAdapter
import app.client.core.ui.common.utils.StringUtils
import app.client.core.ui.common.utils.dialog.ConfirmationDialog
import app.client.core.tracking.events.AnalyticsTracker2
import app.client.core.utils.AppConstants
import app.client.core.utils.DeeplinkHandler
import app.client.core.utils.CallUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    CourseBaseAdapter.ContentActionListener,
    CourseOverviewListener.Listener,
    CourseOverviewAdapterListener.Listener,
    CouponCallbacks.Listener,
    CourseLiveCardListener.Listener,
    CourseCtaListener.Listener {

    companion object {
        fun newInstance(courseId: Int, isEnabled: Boolean, courseName: String?): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    interface Callback {
        fun setCouponApplied(isApplied: Boolean)

        fun showStates(states: GetOverviewModel.States?)

        fun showCoupon(code: String?, isVisible: Boolean)

        fun hideContent()

        fun showContent()

        fun onCourseIdChanged(courseId: Int, coupon: String?)

        fun reloadCourse()

        fun showOverview(metaData: GetOverviewModel.MetaData?, overViewModel: GetOverviewModel.OverViewModel?)

        fun onCourseNameChanged(courseName: String?)

        fun openContent()

        fun applyCoupon(courseId: Int?)

        fun onRefresh()

        fun showSocialLinks(socialLinks: GetOverviewModel.SocialLinks?)

        fun setDuration(duration: Long)

        fun getDuration(): Long

        fun setLoading(isLoading: Boolean)

        fun onErrorMessage(message: String?)

        fun onBackPressed()

        fun onDataLoaded()
    }

    override fun startAgoraLive(liveModel: UpcomingLiveModel, position: Int) {
        // The elvis binds tighter than the comparison, so this is (value ?: 0) != 0. A missing
        // live card or flag counts as 0, so the Agora flag is false.
        val isAgora = liveModel.liveCard?.isAgora?.toInt() ?: 0 != 0
        // Both live-class entry points use request code 104, so a result cannot tell which of them
        // launched the screen.
        startActivityForResult(
            AgoraLiveClassesActivity.getIntent(
                requireContext(),
                AppConstants.EntityType.MULTIPLE_COURSE.value.toString(),
                liveModel.id.toString(),
                isAgora
            ).putExtra("PARAM_ENTITY_ID", courseId), 104
        )
    }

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
        // The sheet is closed only after the launch. A failed dismiss is logged and swallowed, so
        // it cannot undo or block the launch.
        try {
            // This field holds whichever sheet was shown last, the upcoming list or the recipient
            // list. Either one gets dismissed here.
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

    private var listener: Callback? = null
    private var disposables: CompositeDisposable? = null
    private var facultyAdapter: CouponCallbacks? = null
    private var freeContentAdapter: CourseLiveCardListener? = null
    private var couponDialog: BottomSheetDialog? = null
    private var courseStates: GetOverviewModel.States? = null
    private var sourceSubject: j.d.i0.a<String>? = null
    private var appComponent: AppComponent? = null
    private var titleView: TextView? = null
    private var priceAdapter: PriceAdapter? = null
    private lateinit var bottomSheetView: View
    private var bottomSheetDialog: BottomSheetDialog? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var presenter2: CourseOverviewAdapterListener
    /**
     * Stays -1 until onViewCreated reads the arguments. Intents built earlier would carry -1.
     */
    private var courseId: Int = -1
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var clickSource: String? = null
    private var courseName: String? = null

    private lateinit var upcomingBottomSheetLiveAdapter: CourseCtaListener
    private lateinit var upcomingProgressBar: ProgressBar

    fun openLoginDeeplink(utmSource: String?) {
        try {
            utmSource?.let { source ->
                AnalyticsTracker2.trackEvent(requireContext(), hashMapOf<String, Any>(Pair("ACTION", source)))
            }
        } catch (e: Exception) {
            CallUtils.logError(e)
        }
        val model = DeeplinkModel()
        model.screen = "UTIL_LOGIN_REGISTRATION"
        model.paramOne = "level_0"
        DeeplinkHandler.handleDeeplink(requireContext(), model, null)
    }

    override fun onViewCreated(view: View) {
        // Written by newInstance. Bundle.getInt returns 0 if the key is absent.
        courseId = requireArguments().getInt("PARAM_COURSE_ID")
        setupBottomSheet()
        sourceSubject = j.d.i0.a.d()
        disposables = CompositeDisposable()
        // Both streams are read on the io scheduler and delivered on the main thread, so their
        // handlers may touch views. An error ends that subscription. Passing an error handler
        // stops RxJava from raising OnErrorNotImplementedException.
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
                .subscribe({ onEventUpdate(it) }, { ignoreFailure(it) })
        )

        // Throws if no Callback was attached before the view was created.
        listener!!.onBackPressed()

        setupFooterAdapter()

        (this.view?.findViewById<View>(ViewIds.rv_faculties) as RecyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        (this.view?.findViewById<View>(ViewIds.tv_view_all_faculties) as TextView)
            .setOnClickListener { onFacultiesClick(it) }

        facultyAdapter = CouponCallbacks(this@CourseOverviewFragment)
        (this.view?.findViewById<View>(ViewIds.rv_faculties) as RecyclerView?)?.adapter = facultyAdapter

        (this.view?.findViewById<View>(ViewIds.upcoming_tab_layout) as TabLayout?)?.setupWithViewPager(
            this.view?.findViewById<View>(ViewIds.upcoming_view_pager) as ViewPager?,
            true
        )
        freeContentAdapter = CourseLiveCardListener(
            requireContext(),
            this,
            presenter.getSession().courseType
        )
        (this.view?.findViewById<View>(ViewIds.upcoming_view_pager) as HeightWrappingViewPager?)?.adapter =
            freeContentAdapter
        (this.view?.findViewById<View>(ViewIds.tv_view_more_upcoming) as TextView)
            .setOnClickListener { onRetryClick2(it) }

        // Null when the hosting activity was started without this extra.
        clickSource = activity?.intent?.getStringExtra("PARAM_CLICKED_SOURCE")

        (this.view?.findViewById<View>(ViewIds.swipe_refresh_layout) as SwipeRefreshLayout)
            .setOnRefreshListener { reloadIfNeeded() }

        (this.view?.findViewById<View>(ViewIds.tv_change_delivery) as TextView)
            .setOnClickListener { openAddressEditor(it) }
        (this.view?.findViewById<View>(ViewIds.ll_state_selection) as LinearLayout)
            .setOnClickListener { onAddressButtonClick(it) }
    }

    /**
     * A non-null message marks a successful code. Only then is the coupon sheet closed and the
     * applied dialog shown. The course is refreshed either way.
     */
    override fun onCodeSubmitted(code: String, message: String?) {
        message?.let {
            couponDialog?.dismiss()
            showCouponAppliedDialog(code)
        }
        presenter.refreshCourse(courseId)
    }

    fun openTestStats(model: ContentBaseModel) {
        // The emblem is passed only if it is Parcelable. Otherwise the extra is stored as null.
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

    fun openTest(contentBaseModel: ContentBaseModel) {
        if (presenter.isTestAttempted()) {
            AppConstants.logEvent(context, "Test attempted OB")
        }
        // Native tests open the instructions screen with request code 69. All other tests open in
        // the CMS web view with request code 70.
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

    fun showUpcomingSheet() {
        // Returns while detached, because the dialog needs an activity.
        activity ?: return
        bottomSheetDialog = BottomSheetDialog(activity!!)
        // This local shadows the bottomSheetView property, which is not assigned here.
        val bottomSheetView = layoutInflater.inflate(R.layout.layout_bottom_sheet_upcoming_list_new, null)

        var mainTitle = bottomSheetView.findViewById<TextView>(R.id.tv_upcoming_live_main_title)
        var showOtherfaculty = bottomSheetView.findViewById<LinearLayout>(R.id.ll_show_other_faculty)
        var sbOtherfaculty = bottomSheetView.findViewById<SwitchCompat>(R.id.sb_other_faculty)
        var ivCloseButton = bottomSheetView.findViewById<ImageView>(R.id.iv_close_upcoming)
        // Along with the adapter set below, this makes showUpcomingLive's guard pass. Both are set
        // only inside this method, and each call replaces them.
        upcomingProgressBar = bottomSheetView.findViewById(R.id.upcoming_progress_bar)

        var rvUpcomingList = bottomSheetView.findViewById<RecyclerView>(R.id.rv_upcoming_live)
        rvUpcomingList.layoutManager = LinearLayoutManager(activity!!)
        rvUpcomingList.itemAnimator = DefaultItemAnimator()
        // With no co-owner list, the toggle row keeps its layout visibility. With a list, it shows
        // only if the presenter allows it and the list is non-empty.
        overViewModel?.overViewCourseModel?.coownerList?.let { coownerList ->
            showOtherfaculty.visibility =
                StringUtils.visibilityOf(presenter.canShowOtherFaculty() && coownerList.isNotEmpty())
        }

        sbOtherfaculty.setOnCheckedChangeListener { buttonView, isChecked ->
            onToggleChanged(buttonView, isChecked)
        }
        upcomingBottomSheetLiveAdapter = CourseCtaListener(this, presenter.getSession().courseType)
        rvUpcomingList.adapter = upcomingBottomSheetLiveAdapter

        ivCloseButton.setOnClickListener {
            onCloseSheetClick(it)
        }
        bottomSheetDialog?.setContentView(bottomSheetView)
        bottomSheetDialog?.show()
    }

    /**
     * Secured-download and download-type settings are written to the application before any
     * branch. This happens even when the request only opens the cancel dialog.
     */
    override fun downloadContent(contentBaseModel: ContentBaseModel, isDeleting: Boolean) {
        val downloadManager =
            (activity?.application as ValmeraApplication).getDownloadManager(true)
        (getApplicationInstance() as ValmeraApplication).setSecuredDownloads(
            contentBaseModel.securedDownloads ?: -1
        )
        (getApplicationInstance() as ValmeraApplication).downloadType = 2
        val id = contentBaseModel.id
        // Deleting does nothing until the user confirms. The listener receives everything it needs
        // to cancel.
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
            // The branches turn on the file state and the presenter's stored status for this id.
            // Not on disk with status -1: mark it, record it and download. On disk with status -1:
            // record it with status 3 and skip the download. Not on disk with status 3: mark it
            // and download again. Status 0: record it and download without marking. Any other
            // combination does nothing.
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
                // The file is already present, so the model is recorded with status 3 and no
                // download starts.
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

    fun showRecipientListSheet(videoRecipients: List<String>, previewRecipients: List<String>) {
        val activity = activity ?: return
        // This replaces the shared dialog field, so a later startAgoraLiveAndDismiss closes this
        // sheet instead.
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
        // An empty list adds nothing, not even its header. Two empty lists give an empty adapter.
        if (videoRecipients.isNotEmpty()) {
            items.add(SectionHeaderItem("Video Permission"))
            for (s in videoRecipients) items.add(RecipientItem(s))
        }
        if (previewRecipients.isNotEmpty()) {
            // The divider appears only when a video section comes before it. A preview-only sheet
            // starts with its own header.
            if (items.isNotEmpty()) items.add(DividerItem())
            items.add(SectionHeaderItem("Preview Course Feature"))
            for (s in previewRecipients) items.add(RecipientItem(s))
        }

        val adapter = RecipientAdapter(items)
        rec.adapter = adapter
        val tvDone = view.findViewById<TextView>(R.id.tv_done)
        tvDone.setOnClickListener { onDismissSheetClick(it) }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

}
