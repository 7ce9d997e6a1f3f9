package app.course.attachments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.shield.kyvjj.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel

/**
 * Rows of a course's content: each shows the item's name (with its kind when withDetail, and
 * "New" until the updates are accepted) and opens it by its kind when tapped.
 */
class CourseBaseAdapter(
    private val items: List<ContentBaseModel>,
    private val listener: CMSContentActionListener,
    private val withDetail: Boolean,
    private val isUpdated: Boolean,
    private val courseId: Int
) : RecyclerView.Adapter<CourseBaseAdapter.ContentViewHolder>() {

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
        holder.detail.text = listOfNotNull(kind.takeIf { withDetail }, holder.itemView.context.getString(R.string.new_content).takeUnless { isUpdated })
            .joinToString(" · ")
        holder.detail.visibility = if (holder.detail.text.isEmpty()) View.GONE else View.VISIBLE
        holder.itemView.setOnClickListener {
            listener.onContentClick(item, true)
            when (item.type) {
                ContentBaseModel.TYPE_VIDEO -> listener.onPlayContent(item)
                ContentBaseModel.TYPE_DOCUMENT -> listener.openPdf(item)
                ContentBaseModel.TYPE_TEST -> listener.openTest(item, true)
                else -> listener.onContentOpen(item)
            }
        }
    }
}
