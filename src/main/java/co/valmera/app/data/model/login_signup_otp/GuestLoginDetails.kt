package co.valmera.app.data.model.login_signup_otp

class GuestLoginDetails(val guestId: Int = 0, val organizationDetails: OrganizationDetails? = null)
