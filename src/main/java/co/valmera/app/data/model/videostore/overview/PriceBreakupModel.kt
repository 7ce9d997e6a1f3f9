package co.valmera.app.data.model.videostore.overview

/** How a resold course's selling price splits between the reseller and the owner, as shown. */
class PriceBreakupModel(
    val sellingPrice: String? = null,
    val yourShare: String? = null,
    val ownerShare: String? = null,
    /** "0" when there are none. */
    val handlingCharges: String? = null
)
