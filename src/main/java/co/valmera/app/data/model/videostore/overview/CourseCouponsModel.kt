package co.valmera.app.data.model.videostore.overview

/** A course's coupons, a page at a time. */
class CourseCouponsModel(val data: Data? = null) {

    /** The coupon row, a page of coupons, and how many coupons are not listed. */
    class Data(
        val label: CouponLabelModel? = null,
        val couponsList: ArrayList<CouponsModel>? = null,
        val inVisibleCouponCount: Int? = null
    )
}
