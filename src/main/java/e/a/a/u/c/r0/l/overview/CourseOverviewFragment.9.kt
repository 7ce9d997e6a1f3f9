package e.a.a.u.c.r0.l.overview

import android.Manifest
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.main.ViewIds
import app.ui.base.BaseFragment
import app.core.main.ui.screens.common.component.AppComponent
import app.core.main.ui.screens.dialogs.success.SuccessDialog
import app.course.attachments.CourseBaseAdapter
import app.core.main.ui.screens.store.course.overview.cards.CourseCtaListener
import app.core.main.ui.screens.store.course.overview.cards.CourseLiveCardListener
import app.core.main.utils.AppConstants
import app.core.main.utils.AppConstants.YesNo.YES
import app.core.main.utils.CallUtils
import app.core.main.utils.SourceTypeUtils
import co.valmera.app.data.model.batch.overview.BatchDetailsModel.LiveCard
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.MetaData
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.OverViewModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.SocialLinks
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.shield.kyvjj.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    CourseBaseAdapter.ContentActionListener,
    OverviewSectionAdapter.Listener, CourseOverviewAdapterListener.Listener,
    CouponCallbacks.Listener, CourseLiveCardListener.Listener, CourseCtaListener.Listener {

    /**
     * -1 until a real course id is assigned.
     */
    var courseId = -1
    var overViewModel: OverViewModel? = null
    var courseStates: States? = null
    var listener: CourseOverviewListener? = null
    var courseName: String? = null
    var appComponent: AppComponent? = null
    var sectionAdapter: OverviewSectionAdapter? = null

    @Inject
    lateinit var presenter: BasePresenter<CourseOverviewView>

    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    var bottomSheetDialog: BottomSheetDialog? = null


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
     * Runs a 250 ms float animation from `from` to `to`, handing every frame to
     * setRotationFromAnimator for arrow.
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

    interface CourseOverviewListener {
        fun showOverview(metaData: MetaData?, overViewModel: OverViewModel?)
        fun setCouponApplied(isApplied: Boolean)
        fun setLoading(loading: Boolean)
        fun onErrorMessage(message: String?)
        fun onCourseNameChanged(courseName: String?)
        fun getCourseId(): Long
        fun showMessage(mssg: String?, isDismissable: Boolean)
        fun onCourseIdChanged(courseId: Int?)
        fun onAmountUpdated(amount: Long)
        fun hideBottomSheet()
        fun showSocialLinks(socialLinks: SocialLinks?)
        fun showStates(states: States?)
        fun onActivityResultMessage(resultCode: Int, message: String?)
        fun hideContent()
        fun hideContent2()
        fun onBackPressed()
        fun dismissSheet()
        fun onCourseLoaded()
        fun clearCoupon()

    }

    fun bindLiveStreamNew(cardData: LiveCard?) {
        if (cardData != null) {
            // view!! throws if this runs before the view is created or after it is destroyed.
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

                // When cta1 has empty text, the button's visibility is left as it was, but the
                // click listener is still attached.
                cardData.cta1?.let { cta1 ->
                    if (!TextUtils.isEmpty(cta1.text)) {
                        goLive.visibility = View.VISIBLE
                        goLive.text = cta1.text
                    }
                    goLive.setOnClickListener { onLiveClassCardClick(cardData, this@CourseOverviewFragment, it) }
                } ?: run {
                    goLive.visibility = View.GONE
                }

                // cta2 follows the same rule as cta1: empty text leaves visibility unchanged, and
                // the listener is set regardless.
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

    override fun openContent(contentBaseModel: ContentBaseModel) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_IS_DETAIL_VIEW", true)
        intent.putExtra("PARAM_AMOUNT", listener?.getCourseId())
        intent.putExtra("PARAM_TITLE", contentBaseModel.name)
        intent.putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
        intent.putExtra("PARAM_COURSE_ID", courseId)
        // Request code 6008 marks the ContentActivity result for onActivityResult.
        startActivityForResult(intent, 6008)
    }

    fun getStatusLabel(): String? {
        var enrolledBtnText: String? = null
        val metadata: MetaData? = overViewModel?.overViewCourseModel?.metadata

        // Tutors get a label only for courses they do not own (isOwn == 0). Owned courses return
        // null.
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

        // The dialog cannot be dismissed by back press or an outside touch; only its own button
        // closes it.
        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    class CouponAppliedCallback : SuccessDialog.SuccessCallback {
        override fun onPrimaryCtaClick(description: String?) {
        }

        override fun onSecondaryCtaClick(description: String?) {
        }
    }
    override fun openFaculties(facultiesInfoModel: FacultiesInfoModel) {
        val id = facultiesInfoModel.id
        // Only the id -11 opens the add-faculty screen. Any other id, or null, does nothing.
        if (id != null && id==-11) {
            val addFacultyIntent = Intent(context, StoreFacultiesActivity::class.java)
            addFacultyIntent.putExtra("param_course_id", courseId)
            addFacultyIntent.putExtra("param_add_faculty", true)
            // Request code 112 marks the add-faculty result for onActivityResult.
            startActivityForResult(addFacultyIntent, 112)
        }
    }


    var couponDialog: BottomSheetDialog? = null
    var couponContainer: LinearLayout? = null

    var couponTextView: TextView? = null
    var couponEditText: EditText? = null
    var titleView: TextView? = null
    var presenter2:CourseOverviewAdapterListener?=null
    var bottomSheetView: View? = null


    /**
     * Each call inflates a new sheet and replaces couponDialog, the view fields and presenter2.
     * References kept from an earlier call then point at the old sheet.
     */
    fun showCouponSheet() {
        // Initialize the BottomSheetDialog
        couponDialog = BottomSheetDialog(requireContext())
        // With a null root the inflater applies no parent layout params. setContentView then
        // places the view in the sheet's own container.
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
        // to presenter2.
        presenter2=CourseOverviewAdapterListener( mutableListOf(), this)
        recyclerView?.adapter=presenter2
}

    override fun openPdf(contentBaseModel: ContentBaseModel) {
        // The analytics event is sent only for students. The PDF still opens for every role.
        if (presenter.isStudent()) AppConstants.sendEvent(
            context,
            "File click student"
        )

        // A null or empty URL shows a toast instead of opening the viewer.
        if (!TextUtils.isEmpty(contentBaseModel.url)) {
            startActivity(
                Intent(context, PdfViewerActivity::class.java)
                    .putExtra("PARAM_DOC_URL", contentBaseModel.url)
            )
        } else {
            showToast(getString(R.string.invalid_url))
        }
    }

    fun downloadReceipt(downloadUrl: String?) {
        // A null or empty URL means no receipt exists yet, so nothing is started.
        if (TextUtils.isEmpty(downloadUrl)) {
            showToast(R.string.receipt_not_generated_yet)
            return
        }
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The URL is nested in a Bundle under "param_bundle", not put directly on the Intent,
            // so the service has to unwrap that bundle to read it.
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
            // Without the permission this call only requests it, with request code 69. No download
            // starts from this call.
            askPermissions(
                69,
                *presenter.getRequiredPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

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
                        if (cta.deeplink?.screen == "AGORA_SCHEDULED") {
                            // A blank start time is written back into the deeplink as "0" so
                            // toLong() does not throw. A start of 0 is always in the past, so the
                            // refresh runs almost at once.
                            if (TextUtils.isEmpty(cta.deeplink?.paramOne)) {
                                cta.deeplink?.paramOne = "0"
                            }
                            try {
                                val cal = Calendar.getInstance()
                                // paramOne holds the scheduled start in epoch milliseconds. The
                                // delay is start minus now, e.g. a start 60000 ms ahead refreshes
                                // the buttons after 60000 ms. A start already past refreshes after
                                // 1 ms. A non-numeric value throws and is logged, and then no
                                // refresh is scheduled.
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
                // The whole card takes its own click action, separate from the go-live button's
                // listener.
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
                            // Color.parseColor throws on a malformed or unrecognised color string.
                            // The label then keeps its existing background and the exception is
                            // only logged.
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

                // The right action area stays visible whenever emblem2 exists, even if its empty
                // text has hidden the label inside it.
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
    companion object Factory {
        fun newInstance(courseId: Int, isCommingFromBuyPAge: Boolean, courseName: String?): CourseOverviewFragment {
            // Arguments are kept when the system recreates the fragment, unlike constructor
            // parameters. Only the course id and name are stored.
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val overviewFragment = CourseOverviewFragment()
            overviewFragment.arguments = bundle
            return overviewFragment
        }
    }
}
