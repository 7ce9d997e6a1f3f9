package e.a.a.u.c.p0.assignment

import app.ui.student.performance.filter.FilterAdapter

/** The filter sheet's list of options to tick (FilterAdapter), under the names this screen calls. */
class SelectableListAdapter : FilterAdapter() {

    interface SelectionListener {
        fun onAllSelectedChanged(newSelection: Boolean)
        fun onSelectionCountChanged(selection: Int)
    }

    fun setSelectionListener(listener: SelectionListener) = setSelectionListener(object : FilterAdapter.SelectionListener {
        override fun onAllSelected(all: Boolean) = listener.onAllSelectedChanged(all)
        override fun onSelectedCountChanged(count: Int) = listener.onSelectionCountChanged(count)
    })

    fun toggleExpanded() = toggleViewMore()

    fun deselectAll() = unselectAll()
}
