package app.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import permission.model.PermissionEnum

object CallUtils {

    /** The permission enums of the given Android permissions; unknown permissions are left out. */
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum> =
        permissions.mapNotNull { permission -> PermissionEnum.values().firstOrNull { it.permission == permission } }

    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> =
        getPermissionEnumsList(*permissions).toTypedArray()

    fun getDrawable(id: Int, context: Context?): Drawable? = context?.let { ContextCompat.getDrawable(it, id) }

    /** Logs an exception the app has handled. */
    fun logException(e: Exception) {
        Log.w("CallUtils", e)
    }

    fun logError(e: Exception) = logException(e)

    /** Opens the web page in a browser; no URL opens nothing. */
    fun openUrl(context: Context, url: String?) {
        if (!url.isNullOrBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the dialler with the number filled in (an empty dialler for no number). */
    fun dialPhone(context: Context, number: String?) {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.orEmpty())))
    }

    /** Puts the text on the clipboard; no text copies nothing. */
    fun copyToClipboard(context: Context, text: String?) {
        if (text.isNullOrEmpty()) return
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
