package app.course.attachments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.client.core.ui.common.offline.download.OfflineDownloads
import app.ui.common.di.component.AppComponent
import co.shield.kyvjj.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel

/**
 * Rows of a course's content: each shows the item's name (with its kind when withDetail, "New"
 * until the updates are accepted, "Downloaded" once saved offline) and opens it by its kind when
 * tapped; a long press on a video of a course overview saves it offline.
 */
class CourseBaseAdapter private constructor(
    private val items: List<ContentBaseModel>,
    private val listener: Any,
    private val withDetail: Boolean,
    private val isUpdated: Boolean,
    private val courseId: Int
) : RecyclerView.Adapter<CourseBaseAdapter.ContentViewHolder>() {

    private var downloads: OfflineDownloads? = null

    /** The content updates of a course (CourseUpdatesFragment). */
    constructor(items: List<ContentBaseModel>, listener: CMSContentActionListener, withDetail: Boolean, isUpdated: Boolean, courseId: Int) :
        this(items, listener as Any, withDetail, isUpdated, courseId)

    /** A course overview's free content (the list holds ContentBaseModels). */
    constructor(items: ArrayList<Any?>, listener: ContentActionListener, isPurchased: Boolean, isTutor: Boolean, courseId: Int) :
        this(items.filterIsInstance<ContentBaseModel>(), listener, true, true, courseId)

    /** What a course overview does with the content it lists. */
    interface ContentActionListener {
        fun openContent(contentBaseModel: ContentBaseModel)
        fun openPdf(contentBaseModel: ContentBaseModel)
        fun onVideoClicked(data: ContentBaseModel)
        fun onDownloadRequested(data: ContentBaseModel, saveOffline: Boolean)
        fun onDownloadClicked(context: Context, contentBaseModel: ContentBaseModel)
        fun downloadContent(contentBaseModel: ContentBaseModel, isDeleting: Boolean)
        fun onContentItemClick(contentBaseModel: ContentBaseModel, isSelected: Boolean)
        fun onContentSelected(contentBaseModel: ContentBaseModel)
        fun onContentOpened(contentBaseModel: ContentBaseModel)
    }

    /** Gives the rows the app's offline downloads, to show which content is saved. */
    fun inject(appComponent: AppComponent?) {
        downloads = appComponent?.offlineDownloads()
    }

    /** Saves the content offline, or (while it is downloading) offers to cancel. */
    fun startDownload(context: Context, content: ContentBaseModel, listener: ContentActionListener) =
        listener.downloadContent(content, downloads?.status(content.id.toString()) == OfflineDownloads.DOWNLOADING)

    /** What a screen does with the content it lists. */
    interface CMSContentActionListener {
        fun onContentOpen(contentModel: ContentBaseModel)
        fun onPlayContent(contentModel: ContentBaseModel)
        fun onContentClick(contentModel: ContentBaseModel, isTopLevel: Boolean)
        fun onContentChecked(contentModel: ContentBaseModel, isChecked: Boolean)
        fun openTest(contentModel: ContentBaseModel, topLevel: Boolean)
        fun onContentSaved(contentModel: ContentBaseModel)
        fun onContentShare(context: Context, contentModel: ContentBaseModel)
        fun openPdf(contentModel: ContentBaseModel)
        fun playVideo(model: ContentBaseModel)
    }

    class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_content_name)
        val detail: TextView = view.findViewById(R.id.tv_content_detail)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_course_content, parent, false))

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        val kind = item.type.orEmpty().lowercase().replaceFirstChar { it.uppercase() }
        val saved = holder.itemView.context.getString(R.string.downloaded).takeIf { downloads?.status(item.id.toString()) == OfflineDownloads.DONE }
        holder.detail.text = listOfNotNull(kind.takeIf { withDetail }, holder.itemView.context.getString(R.string.new_content).takeUnless { isUpdated }, saved)
            .joinToString(" · ")
        holder.detail.visibility = if (holder.detail.text.isEmpty()) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            when (val listener = listener) {
                is CMSContentActionListener -> {
                    listener.onContentClick(item, true)
                    when (item.type) {
                        ContentBaseModel.TYPE_VIDEO -> listener.onPlayContent(item)
                        ContentBaseModel.TYPE_DOCUMENT -> listener.openPdf(item)
                        ContentBaseModel.TYPE_TEST -> listener.openTest(item, true)
                        else -> listener.onContentOpen(item)
                    }
                }
                is ContentActionListener -> {
                    listener.onContentSelected(item)
                    when (item.type) {
                        ContentBaseModel.TYPE_VIDEO -> listener.onVideoClicked(item)
                        ContentBaseModel.TYPE_DOCUMENT -> listener.openPdf(item)
                        ContentBaseModel.TYPE_TEST -> listener.onDownloadRequested(item, false)
                        else -> listener.openContent(item)
                    }
                    listener.onContentOpened(item)
                }
            }
        }
        holder.itemView.setOnLongClickListener {
            val listener = listener as? ContentActionListener
            if (listener != null && item.type == ContentBaseModel.TYPE_VIDEO) listener.onDownloadClicked(holder.itemView.context, item)
            listener != null
        }
    }
}
