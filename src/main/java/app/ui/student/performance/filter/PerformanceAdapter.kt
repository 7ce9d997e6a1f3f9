/*
 * Row 0 is always the filter row, and test i is shown at position i + 1. A tap on the filter row
 * calls onFilterClick. A tap on a test goes to the TestClickListener if one is set.
 */
package app.ui.student.performance.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.shield.kyvjj.R
import co.valmera.app.data.model.student.dashboard.StudentBatchTest

/**
 * A student's tests under a filter row; tapping the filter row asks for the filter sheet (with 1
 * for a course-tests list, 0 otherwise), tapping a test reports it.
 */
class PerformanceAdapter(
    context: Context?,
    private var tests: ArrayList<StudentBatchTest>,
    private val isCourseTests: Boolean,
    private val onFilterClick: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Hears what happens in the list; a screen overrides what it needs. */
    interface PerformanceListener

    interface TestClickListener {
        fun onTestClick(test: StudentBatchTest?)
    }

    private val inflater = LayoutInflater.from(context)
    private var performanceListener: PerformanceListener? = null
    private var testClickListener: TestClickListener? = null
    private var filtersApplied = false

    fun setPerformanceListener(listener: PerformanceListener) {
        performanceListener = listener
    }

    fun setTestClickListener(listener: TestClickListener) {
        testClickListener = listener
    }

    /**
     * Only the filter row needs redrawing.
     */
    fun setFiltersApplied(applied: Boolean) {
        filtersApplied = applied
        notifyItemChanged(0)
    }

    fun clearItems() {
        tests = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * The extra row is the filter row, so an empty list still shows one row.
     */
    override fun getItemCount() = tests.size + 1

    /**
     * The layout id serves as the view type, so onCreateViewHolder can inflate it directly.
     */
    override fun getItemViewType(position: Int) = if (position == 0) R.layout.item_performance_filter else R.layout.item_performance_test

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(inflater.inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position == 0) {
            view.findViewById<TextView>(R.id.tv_filter).setText(if (filtersApplied) R.string.filters_applied else R.string.filter)
            view.setOnClickListener { onFilterClick(if (isCourseTests) 1 else 0) }
            return
        }
        // Subtracts one to skip the filter row.
        val test = tests[position - 1]
        view.findViewById<TextView>(R.id.tv_test_name).text = test.name
        // Scores are rounded to whole numbers: 7.5 of 10 gives "8 / 10". A null total shows as 0.
        // With no marks there is no score.
        val score = test.marksObtained?.let { "%.0f / %.0f".format(it, test.totalMarks ?: 0f) }
        // Missing parts are left out, so a test with only a date shows just the date and no
        // separator.
        view.findViewById<TextView>(R.id.tv_test_detail).text = listOfNotNull(test.date, score).joinToString(" · ")
        view.setOnClickListener { testClickListener?.onTestClick(test) }
    }
}
