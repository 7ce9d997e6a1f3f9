package app.utils

import permission.model.PermissionEnum

object CallUtils {

    /** The permission enums of the given Android permissions; unknown permissions are left out. */
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum> =
        permissions.mapNotNull { permission -> PermissionEnum.values().firstOrNull { it.permission == permission } }

    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> =
        getPermissionEnumsList(*permissions).toTypedArray()
}
