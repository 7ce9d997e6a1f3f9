package app.client.core.ui.common.store.course.overview.coupons

import e.a.a.u.c.r0.l.overview.TextRowAdapter
import e.a.a.u.c.r0.l.overview.TextRowHolder

/** The coupons a reseller may offer: each shows its code and what it gives. */
class CouponItemAdapter(coupons: ArrayList<CouponItem>) : TextRowAdapter<CouponItem>(coupons) {
    override fun onBindViewHolder(holder: TextRowHolder, position: Int) = holder.bind(items[position].code, items[position].title)
}
