/*
 * A guest's id with the organization's details; either may be null.
 */
package co.valmera.app.data.model.login_signup_otp

class GuestLoginDetails(val guestId: String? = null, val organizationDetails: OrganizationDetails? = null)
