// Stand-in for the enum of an unidentified runtime-permission library (not served): one constant
// per Android permission the app asks for.
package permission.model

enum class PermissionEnum(val permission: String) {
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    CAMERA("android.permission.CAMERA")
}
