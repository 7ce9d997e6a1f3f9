package com.tutoring.app.ui.feature.store.course.overview.coupons

import app.client.core.ui.common.store.course.overview.coupons.CouponItem
import e.a.a.u.c.r0.l.overview.TextRowAdapter
import e.a.a.u.c.r0.l.overview.TextRowHolder

/** The available coupons: each shows its code, what it gives, and its validity. */
class CouponAdapter(coupons: ArrayList<CouponItem>) : TextRowAdapter<CouponItem>(coupons) {
    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val coupon = items[position]
        holder.bind(coupon.code, listOfNotNull(coupon.title, coupon.subtitle, coupon.validity).joinToString(" · "))
    }
}
