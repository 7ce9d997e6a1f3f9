package co.valmera.app.data.model.splash

class OrgSettingsResponse(val data: Data? = null) {
    class Data(private val emailRequired: Int? = null) {
        /** YesNo: whether a new user must give an email address. */
        fun isEmailRequired(): Int? = emailRequired
    }
}
