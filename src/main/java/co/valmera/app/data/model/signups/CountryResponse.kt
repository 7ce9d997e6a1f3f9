package co.valmera.app.data.model.signups

/**
 * A country row of the country list, or a header row (isHeader) whose countryname is the initial.
 */
class CountryResponse(
    var countryname: String? = null,
    var countryISO: String? = null,
    var countryFlag: String = "",
    var isHeader: Boolean = false
)
