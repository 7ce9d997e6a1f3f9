package e.a.a.u.c.r0.l.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.shield.kyvjj.R

/** A row of the overview's lists: a title and a detail line (hidden when empty); a tap runs onClick. */
class TextRowHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_course_content, parent, false)) {

    fun bind(title: CharSequence?, detail: CharSequence?, onClick: (() -> Unit)? = null) {
        itemView.findViewById<TextView>(R.id.tv_content_name).text = title
        itemView.findViewById<TextView>(R.id.tv_content_detail).apply {
            text = detail
            visibility = if (detail.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        itemView.setOnClickListener(onClick?.let { { _: View -> it() } })
    }
}

/** A list adapter of TextRowHolder rows over items that can be replaced or added to. */
abstract class TextRowAdapter<T>(protected val items: MutableList<T> = ArrayList()) : RecyclerView.Adapter<TextRowHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TextRowHolder(parent)

    fun replace(list: List<T>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    fun append(list: List<T>?) {
        val start = items.size
        list?.let { items.addAll(it) }
        notifyItemRangeInserted(start, items.size - start)
    }
}
