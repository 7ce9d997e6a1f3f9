package co.valmera.app.data.model.videostore.overview

/**
 * The coupon row of a course: the applied coupon (code, redeemId), its texts and image, the link
 * that applies, removes or lists coupons (linkText), the "another coupon" link (hyperLink), the
 * colours of each, and the buy button it sets.
 */
class CouponLabelModel(
    val code: String? = null,
    val redeemId: String? = null,
    val text: String? = null,
    val image: String? = null,
    val linkText: String? = null,
    val linkTextColor: String? = null,
    val secondaryText: String? = null,
    val secondaryTextColor: String? = null,
    val hyperLink: String? = null,
    val hyperLinkColor: String? = null,
    val submitButton: SubmitButton? = null
) {
    /** The buy button: its text and the amount (in paise) it pays. */
    class SubmitButton(val text: String? = null, val value: Long? = null)
}
