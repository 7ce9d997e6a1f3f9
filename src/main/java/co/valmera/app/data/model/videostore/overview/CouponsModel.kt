package co.valmera.app.data.model.videostore.overview

/** A coupon offered on a course, with the prices it gives. */
class CouponsModel(val coupon: Coupon? = null, val priceDetails: ArrayList<CouponPriceDetail>? = null) {

    /** The coupon's code, and the redemption to quote when removing it. */
    class Coupon(val code: String? = null, val redeemId: String? = null)
}
