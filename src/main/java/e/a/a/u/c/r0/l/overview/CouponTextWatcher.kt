package e.a.a.u.c.r0.l.overview

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import co.shield.kyvjj.R
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel

/**
 * Keeps the coupon action in step with the code typed: the coupon's own action (its link text) for
 * the code the course offered, "Apply" for any other code.
 */
class CouponTextWatcher(
    private val initialCode: String,
    private val actionView: TextView,
    private val coupons: CourseCouponsModel,
    private val fragment: CourseOverviewFragment
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        actionView.text = if (s.toString() == initialCode) coupons.data?.label?.linkText else fragment.getString(R.string.apply)
    }
}
