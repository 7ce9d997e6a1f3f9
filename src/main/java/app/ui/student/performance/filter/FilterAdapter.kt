/*
 * Selection is kept as item ids, not positions, so it survives expanding and collapsing. Every
 * change goes through changeSelection, which redraws the list and then tells the listener.
 */
package app.ui.student.performance.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.shield.kyvjj.R
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO

/**
 * A list of options to tick (batches or courses); collapsed it shows the first five. The listener
 * hears the count ticked and whether all are.
 */
class FilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SelectionListener {
        fun onAllSelected(all: Boolean)
        fun onSelectedCountChanged(count: Int)
    }

    private var items: List<MyBottomSheetDTO> = emptyList()
    /**
     * A LinkedHashSet keeps ids in the order they were ticked, so getSelectedIds returns them in
     * that order.
     */
    private val selected = LinkedHashSet<Int>()
    private var expanded = false
    private var listener: SelectionListener? = null

    fun setItems(items: List<MyBottomSheetDTO>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setSelectionListener(listener: SelectionListener) {
        this.listener = listener
    }

    /**
     * Returns a copy, so callers cannot change the selection through it.
     */
    fun getSelectedIds(): Collection<Int>? = selected.toList()

    /**
     * Adds to the current ticks. Ids that match no current item are dropped.
     */
    fun setSelectedIds(ids: HashSet<Int>) = changeSelection { selected.addAll(ids.filter { id -> items.any { it.id == id } }) }

    fun clearSelection() = changeSelection { selected.clear() }

    fun selectAll() = changeSelection { selected.addAll(items.map { it.id }) }

    fun unselectAll() = clearSelection()

    fun isExpanded(): Boolean? = expanded

    fun toggleViewMore() {
        expanded = !expanded
        notifyDataSetChanged()
    }

    /**
     * The change is applied first, so both listener calls report the new selection: the count,
     * then whether every item is ticked.
     */
    private fun changeSelection(change: () -> Unit) {
        change()
        notifyDataSetChanged()
        listener?.onSelectedCountChanged(selected.size)
        // An empty list never counts as all ticked.
        listener?.onAllSelected(items.isNotEmpty() && selected.size == items.size)
    }

    /**
     * Collapsed, the list shows at most five rows. For example, 8 items show 5 until
     * toggleViewMore.
     */
    override fun getItemCount() = if (expanded) items.size else minOf(items.size, 5)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter_option, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as CheckBox).apply {
            text = item.name
            // The old listener is removed first, because a recycled checkbox would otherwise fire
            // it while isChecked is being set and change the previous item's selection.
            setOnCheckedChangeListener(null)
            isChecked = item.id in selected
            setOnCheckedChangeListener { _, checked -> changeSelection { if (checked) selected.add(item.id) else selected.remove(item.id) } }
        }
    }
}
