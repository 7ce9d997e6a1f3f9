package co.valmera.app.data.model.videostore.overview

/** A row of a price list, e.g. "Course price" and "₹ 499"; the last row is the amount payable. */
class CouponPriceDetail(val label: String? = null, val value: String? = null)
