package co.valmera.app.ui.custom

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A TextView that shows at most [COLLAPSED_LINES] lines of its text (cut with "…") until [toggle]
 * expands it to the whole text; a second toggle collapses it again.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    private var collapsed = true

    init {
        maxLines = COLLAPSED_LINES
        ellipsize = TextUtils.TruncateAt.END
    }

    /** The length of the whole text. */
    val originalLength: Int
        get() = text?.length ?: 0

    /** The length of the text the collapsed lines hold: the whole text when it fits in them. */
    val trimLength: Int
        get() {
            val full: CharSequence = text ?: return 0
            if (full.isEmpty()) return 0
            @Suppress("DEPRECATION")
            val layout = StaticLayout(full, paint, availableWidth(), Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
            return if (layout.lineCount <= COLLAPSED_LINES) full.length else layout.getLineEnd(COLLAPSED_LINES - 1)
        }

    fun isCollapsed(): Boolean = collapsed

    /** True while collapsed with text beyond the collapsed lines. */
    fun isTrimmed(): Boolean = collapsed && trimLength < originalLength

    fun toggle() {
        collapsed = !collapsed
        maxLines = if (collapsed) COLLAPSED_LINES else Int.MAX_VALUE
    }

    /** The text width: the laid-out one, or before the first layout the screen width less the ancestors' margins and paddings. */
    private fun availableWidth(): Int {
        var w = (if (width > 0) width else resources.displayMetrics.widthPixels) - compoundPaddingLeft - compoundPaddingRight
        if (width <= 0) {
            var view: View = this
            while (true) {
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { w -= it.leftMargin + it.rightMargin }
                val parent = view.parent as? View ?: break
                w -= parent.paddingLeft + parent.paddingRight
                view = parent
            }
        }
        return w.coerceAtLeast(1)
    }

    private companion object {
        const val COLLAPSED_LINES = 3
    }
}
