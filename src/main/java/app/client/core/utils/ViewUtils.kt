package app.client.core.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes

object ViewUtils {

    /**
     * Shows the placeholder for the image at the URL. This app slice has no image loader and no
     * network, so the image itself is not fetched: the view shows the placeholder and keeps the URL as
     * its tag.
     */
    fun loadImage(view: ImageView?, url: String?, placeholder: Drawable?) {
        view?.setImageDrawable(placeholder)
        view?.tag = url
    }

    /** As loadImage with a drawable, the placeholder given by its resource id. */
    fun loadImage(view: ImageView?, url: String?, @DrawableRes placeholder: Int) {
        view?.setImageResource(placeholder)
        view?.tag = url
    }

    fun loadImageWithResPlaceholder(view: ImageView?, url: String?, @DrawableRes placeholder: Int) = loadImage(view, url, placeholder)

    /** Colours the text with the colour string ("#RRGGBB"); a missing or malformed colour gives the default. */
    fun setTextColor(view: TextView?, color: String?, defaultColor: String) {
        view?.setTextColor(color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.parseColor(defaultColor))
    }
}
