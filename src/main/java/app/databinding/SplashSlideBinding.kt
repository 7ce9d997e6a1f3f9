/*
 * Inflates the splash_slide layout and holds its root view, its image view and its two text views,
 * so callers reach them without looking them up.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.shield.kyvjj.R

/**
 * The view binding of layout splash_slide, as the view-binding generator would write it.
 */
class SplashSlideBinding private constructor(
    val root: View,
    val image: ImageView,
    val title: TextView,
    val subtitle: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SplashSlideBinding {
            val root = inflater.inflate(R.layout.splash_slide, parent, false)
            // Inflates unattached and then adds the root itself if asked to. With a null parent it
            // attaches nothing.
            if (attachToParent) parent?.addView(root)
            return SplashSlideBinding(
                root,
                root.findViewById(R.id.image),
                root.findViewById(R.id.title),
                root.findViewById(R.id.subtitle)
            )
        }
    }
}
