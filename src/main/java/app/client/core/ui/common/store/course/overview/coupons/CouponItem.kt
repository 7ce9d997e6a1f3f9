package app.client.core.ui.common.store.course.overview.coupons

/** A coupon as a coupon list shows it: what it gives, its code, and optionally a subtitle, validity and action text. */
class CouponItem(val title: String, val subtitle: String?, val validity: String?, val code: String, val action: String?) {
    constructor(title: String, code: String) : this(title, null, null, code, null)
}
