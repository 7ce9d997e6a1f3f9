package co.valmera.app.data.model.videostore.overview

/**
 * What a reseller may charge for a course: the minimum price and the share (a percentage), as
 * shown, in the sheet (minPrice, priceShare) and in the preview (resellerMinimumPrice, resellerShare).
 */
class ResalePricingModel(
    val minPrice: String? = null,
    val priceShare: String? = null,
    val resellerMinimumPrice: String? = null,
    val resellerShare: String? = null,
    val description: String? = null
)
