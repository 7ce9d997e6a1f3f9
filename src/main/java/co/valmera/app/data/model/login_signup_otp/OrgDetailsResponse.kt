/*
 * Nests an organization's details inside a data wrapper; either level may be null.
 */
package co.valmera.app.data.model.login_signup_otp

class OrgDetailsResponse(val orgDetailsData: OrgDetailsData? = null) {
    class OrgDetailsData(val organizationDetails: OrganizationDetails? = null)
}
