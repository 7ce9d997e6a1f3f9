package app.utils

import android.content.Context
import android.graphics.drawable.Drawable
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
}
