/*
 * Shows the pending content updates of one course and lets the student accept them. onAttach reads
 * the course id from the arguments Bundle. onCreateView injects and attaches the presenter, and
 * initViews asks it for updates, again on each swipe-to-refresh. The presenter answers through
 * showUpdates, which picks the empty or list layout and binds a CourseBaseAdapter. Row actions
 * come back through the adapter callbacks and start the matching test, PDF or video screen. Once
 * the presenter reports acceptance, the list reloads and a local refresh broadcast goes out.
 */
package app.course.updates

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.contentupdates.GetCourseUpdatesModel.CourseUpdateBaseModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.shield.kyvjj.R
import app.utils.AppConstants
import app.client.core.utils.ChatDateFormatter
import app.utils.DateUtils
import app.client.core.utils.SourceTypeUtils
import app.ui.base.BaseFragment
import app.course.attachments.CourseBaseAdapter
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_content_updates.*

class CourseUpdatesFragment : BaseFragment(), UpdatesView, CourseBaseAdapter.CMSContentActionListener {

    @Inject
    lateinit var presenter: UpdatesPresenter<UpdatesView>

    private var adapter: CourseBaseAdapter? = null
    private var listener: FragmentListener? = null

    // Starts at -1, which loadUpdates treats as no course. onAttach overwrites it from the
    // arguments, and Bundle.getInt gives 0 when the key is absent.
    private var courseId: Int? = -1
    private var courseName = ""

    companion object {
        /**
         * The course_id key must match the one onAttach reads back into courseId.
         */
        fun newInstance(courseId: Int, courseName: String): CourseUpdatesFragment {
            val fragment = CourseUpdatesFragment()
            val args = Bundle()
            args.putInt("course_id", courseId)
            args.putString("PARAM_COURSE_NAME", courseName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun showUpdates(courseUpdates: CourseUpdateBaseModel?) {
        // Stops the refresh spinner whatever the result, so a pull-to-refresh ends once the
        // presenter answers.
        if (swipe_refresh_layout.isRefreshing)
            swipe_refresh_layout.isRefreshing = false

        // A null model leaves the current layout untouched. An empty update list shows the
        // no-content view, and anything else shows and binds the list.
        courseUpdates?.let {
            if (it.contentUpdates.isEmpty()) {
                ll_no_connection.visibility = View.GONE
                ll_no_content.visibility = View.VISIBLE
                ll_main_content_updates.visibility = View.GONE
            } else {
                ll_no_connection.visibility = View.GONE
                ll_no_content.visibility = View.GONE
                ll_main_content_updates.visibility = View.VISIBLE
                bindUpdates(it)
            }
        }
    }

    override fun initViews(view: View?) {
        swipe_refresh_layout.setOnRefreshListener {
            loadUpdates()
        }
        loadUpdates()
    }

    private fun loadUpdates() {
        // The fetch is skipped for a null or -1 id. The accept button gets a click listener only
        // once a valid id exists, and each load replaces it with one bound to the same id.
        courseId?.let {
            // -1 marks a missing course id
            if (courseId != -1) {
                presenter.fetchUpdates(it)
                btn_accept_updates.setOnClickListener { _ -> presenter.acceptUpdates(it) }
            }
        }
    }

    // The presenter is lateinit, so any use before this injection throws.
    private fun attachPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    override fun onContentOpen(contentModel: ContentBaseModel) {
        // Needs listener set by onAttach and a non-null courseId and content name, or the !!
        // throws.
        listener!!.openContent(contentModel.id, listener!!.getUserId(), courseId!!, contentModel.name!!)
    }

    override fun onPlayContent(contentModel: ContentBaseModel) {
        playVideo(contentModel)
    }

    private fun bindUpdates(courseUpdates: CourseUpdateBaseModel) {
        // The date label is set only when the server sent a non-empty date, converted between the
        // two date format resources. Otherwise it keeps its earlier text.
        val lastModified = courseUpdates.metaData?.lastModified
        if (!TextUtils.isEmpty(lastModified))
            tv_last_modified.text = DateUtils.formatDate(
                lastModified,
                getString(R.string.date_format_Z_gmt),
                getString(R.string.date_format_date_month_year)
            )
        // Each count sits on the line above its label, for example 3 videos shows as "3" then
        // "Video(s)". A null count formats as "null".
        tv_num_videos.text = String.format("%d\nVideo(s)", courseUpdates.metaData?.resources?.videos)
        tv_num_files.text = String.format("%d\nFile(s)", courseUpdates.metaData?.resources?.files)
        tv_num_tests.text = String.format("%d\nTest(s)", courseUpdates.metaData?.resources?.tests)
        ViewCompat.setNestedScrollingEnabled(rv_content_updates, false)
        // A new adapter is built on every bind with the presenter's current acceptance flag, so
        // the rows follow the acceptance state after each reload.
        adapter = CourseBaseAdapter(
            courseUpdates.contentUpdates,
            this, withDetail = true, isUpdated = presenter.isUpdatesAccepted(), courseId = courseId!!
        )
        rv_content_updates.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv_content_updates.adapter = adapter
    }

    override fun onContentClick(contentModel: ContentBaseModel, isTopLevel: Boolean) {
        // isTopLevel is passed on in the isChecked slot.
        onContentChecked(contentModel, isTopLevel)
    }

    override fun onContentChecked(contentModel: ContentBaseModel, isChecked: Boolean) {

    }

    override fun openTest(contentModel: ContentBaseModel, topLevel: Boolean) {
        when {
            // Only a flag equal to YesNo.YES opens the native instructions screen with the test id
            // and CMS access token. Any other value, including null, opens the test URL in the CMS
            // web view.
            contentModel.isTestNative == AppConstants.YesNo.YES.value -> {
                // native test
                startActivity(
                    Intent(context, InstructionsActivity::class.java)
                        .putExtra("PARAM_TEST_ID", contentModel.testId)
                        .putExtra("PARAM_CMS_ACT", contentModel.cmsAccessToken)
                )
            }
            else -> startActivity(
                Intent(context, CMSWebviewActivity::class.java)
                    .putExtra("PARAM_CMS_URL", contentModel.testUrl)
            )
        }
    }

    override fun onContentSaved(contentModel: ContentBaseModel) {

    }

    override fun onContentShare(context: Context, contentModel: ContentBaseModel) {

    }

    override fun openPdf(contentModel: ContentBaseModel) {
        startActivity(
            Intent(context, PdfViewerActivity::class.java)
                .putExtra("PARAM_DOC_URL", contentModel.url)
        )
    }

    override fun playVideo(model: ContentBaseModel) {

        // Set on the model before branching, so the hosted player receives it inside the model.
        model.sourceType = SourceTypeUtils.getSourceType(AppConstants.Source.COURSE.value)

        when {
            // Branch order matters: a videoType containing the YouTube marker is sent to
            // PlayVideoActivity with an id extracted from the URL, before the hosted marker is
            // checked.
            model.videoType.contains(ChatDateFormatter.VideoType.YOUTUBE.type) -> {
                startActivity(
                    Intent(context, PlayVideoActivity::class.java)
                        .putExtra("PARAM_SOURCE", "Course")
                        .putExtra("PARAM_SOURCE_ID", courseId.toString())
                        .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                        .putExtra(
                            "PARAM_VIDEO_ID",
                            DateUtils.extractVideoId(model.url)
                        )
                )
            }
            model.videoType.contains(ChatDateFormatter.VideoType.EXO_HOSTED.type) -> {
                // restart a video that was watched to the end
                if (model.lastSeek != null) {
                    // A saved position equal to the full duration resets to 0. For example,
                    // lastSeek 120000 with a duration of 120000 starts from the beginning.
                    if (model.lastSeek == model.durationInMiliSecond) {
                        model.lastSeek = 0
                    }
                }
                model.courseId = courseId ?: -1
                // Request code 71 identifies this player launch when its result comes back.
                startActivityForResult(
                    OnlineExoPlayerActivity.createIntent(
                        requireContext(),
                        model,
                        1
                    ), 71
                )
            }
            else -> {
                // Any other video type takes the same hosted-player path as the case above.
                if (model.lastSeek != null) {
                    if (model.lastSeek == model.durationInMiliSecond) {
                        model.lastSeek = 0
                    }
                }
                model.courseId = courseId?:-1
                startActivityForResult(
                    OnlineExoPlayerActivity.createIntent(
                        requireContext(),
                        model,
                        1
                    ), 71
                )
            }
        }
    }

    override fun onUpdatesAccepted() {
        // The toast shows only when the presenter reports acceptance, but the reload and the
        // INTENT_FILTER_REFRESH_CONTENT broadcast happen either way.
        if (presenter.isUpdatesAccepted()) {
            AppConstants.showToast(requireContext(), "Updates accept")
        }
        loadUpdates()
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("INTENT_FILTER_REFRESH_CONTENT"))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement FragmentListener, and attaching to any other context
        // throws at once.
        if (context is FragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement CourseUpdatesFragment.FragmentListener")
        }
        if (arguments != null) {
            // onAttach runs before onCreateView, so the id is set before the view loads updates.
            courseId = (arguments as Bundle).getInt("course_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_content_updates, container, false)
        attachPresenter()
        return rootView
    }

    // The host activity implements this to supply the user id and open a content item chosen in
    // the list.
    interface FragmentListener {
        fun getUserId(): Long

        fun openContent(contentId: Int, userId: Long, courseId: Int, resTitle: String)
    }
}
