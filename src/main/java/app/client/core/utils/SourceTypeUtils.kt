package app.client.core.utils

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.utils.AppConstants

object SourceTypeUtils {

    /** The source a player is opened from, as the player names it: Source.COURSE.value gives "course". */
    fun getSourceType(value: Int): String? =
        AppConstants.Source.values().firstOrNull { it.value == value }?.name?.lowercase()

    fun parseSourceType(value: Int): String? = getSourceType(value)

    /** The image helpers are ViewUtils': no image is fetched here, the view shows the placeholder. */
    fun loadImage(view: ImageView?, url: String?, placeholder: Drawable?) = ViewUtils.loadImage(view, url, placeholder)

    fun loadImage(view: ImageView?, url: String?, @DrawableRes placeholder: Int) = ViewUtils.loadImage(view, url, placeholder)

    fun loadIcon(view: ImageView?, url: String?, @DrawableRes placeholder: Int) = ViewUtils.loadImage(view, url, placeholder)

    fun setTextColor(view: TextView?, color: String?, defaultColor: String) = ViewUtils.setTextColor(view, color, defaultColor)

    fun setTextColorOrDefault(view: TextView?, color: String?, defaultColor: String) = ViewUtils.setTextColor(view, color, defaultColor)

    fun applyTextColor(view: TextView?, color: String?, defaultColor: String) = ViewUtils.setTextColor(view, color, defaultColor)

    /** Tints the background (a shape or a plain colour) with the colour, without changing other views that share it. */
    fun setBackgroundColor(background: Drawable?, color: Int) {
        background?.mutate()?.setTint(color)
    }
}
