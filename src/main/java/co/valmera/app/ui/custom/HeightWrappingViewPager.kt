package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/** A ViewPager whose height, unless fixed, is the height of the page it shows. */
class HeightWrappingViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    init {
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = requestLayout()
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass lets the pager add its pages.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) return
        val page = currentPage()
        page?.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val pageHeight = (page?.measuredHeight ?: 0) + paddingTop + paddingBottom
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY))
    }

    /**
     * The page at the scroll position: pages sit side by side, so the current one starts nearest to
     * scrollX. Before the first layout every page starts at 0 and the first added (the current
     * item, which the pager creates first) is taken.
     */
    private fun currentPage(): View? =
        (0 until childCount).map { getChildAt(it) }
            .filter { it.visibility != View.GONE && (it.layoutParams as? ViewPager.LayoutParams)?.isDecor != true }
            .minByOrNull { abs(it.left - paddingLeft - scrollX) }
}
