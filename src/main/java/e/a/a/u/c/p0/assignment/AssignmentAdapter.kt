/*
 * Lists assignments below a filter row that stays at position 0, so the item count is the
 * assignments plus one and each assignment sits one position after its index. The layout resource
 * id doubles as the view type. onCreateViewHolder inflates that layout into a bare holder, and
 * binding looks its views up by id each time.
 */
package e.a.a.u.c.p0.assignment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.shield.kyvjj.R
import co.valmera.app.data.model.studentprofile.Assignment.AssignmentModel

/** A student's assignments under a filter row; tapping the filter row asks for the filter sheet. */
class AssignmentAdapter(private val onFilterClick: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface AssignmentListener {
        fun openDeeplink(assignmentModel: AssignmentModel)
    }

    /**
     * This list belongs to the adapter: addAssignments copies the given items into it rather than
     * keeping the caller's list.
     */
    private val assignments = ArrayList<AssignmentModel>()
    private var listener: AssignmentListener? = null
    private var filterApplied = false

    fun setListener(listener: AssignmentListener) {
        this.listener = listener
    }

    /** Shows these assignments in place of those shown. */
    fun addAssignments(list: ArrayList<AssignmentModel>) {
        assignments.clear()
        assignments.addAll(list)
        notifyDataSetChanged()
    }

    fun clearAssignments() {
        assignments.clear()
        notifyDataSetChanged()
    }

    fun setFilterApplied(applied: Boolean) {
        filterApplied = applied
        // Only the filter row is rebound, to switch its label between the plain filter text and
        // the filters-applied text.
        notifyItemChanged(0)
    }

    /**
     * The filter row stays when there are no assignments, so the count is never below 1.
     */
    override fun getItemCount() = assignments.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) R.layout.item_performance_filter else R.layout.item_course_content

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position == 0) {
            view.findViewById<TextView>(R.id.tv_filter).setText(if (filterApplied) R.string.filters_applied else R.string.filter)
            view.setOnClickListener { onFilterClick() }
            return
        }
        // Undoes the filter row's offset, e.g. position 1 shows assignments[0].
        val assignment = assignments[position - 1]
        view.findViewById<TextView>(R.id.tv_content_name).text = assignment.title
        view.findViewById<TextView>(R.id.tv_content_detail).text = listOfNotNull(assignment.source, assignment.date, assignment.status).joinToString(" · ")
        // Until setListener is called, a tap on an assignment does nothing.
        view.setOnClickListener { listener?.openDeeplink(assignment) }
    }
}
