package client.app.core

import co.shield.kyvjj.R

/** The ids of the views the screens look up. */
object ViewIds {
    const val swipe_refresh_layout = R.id.swipe_refresh_layout
    const val empty_view = R.id.empty_view
    const val recyclerView = R.id.recyclerView
    const val rv_assignment = R.id.rv_assignment
    const val imageView = R.id.imageView
    const val empty_view_text = R.id.empty_view_text
    const val btn_bottom = R.id.btn_bottom
    const val cb_resale_t_c = R.id.cb_resale_t_c
    const val couponRecyclerView = R.id.couponRecyclerView
    const val ivCouponImage = R.id.ivCouponImage
    const val ivFreeContentDropDown = R.id.ivFreeContentDropDown
    const val llCouponAssigned = R.id.llCouponAssigned
    const val llStudentPriceDetails = R.id.llStudentPriceDetails
    const val llTutorPriceDetails = R.id.llTutorPriceDetails
    const val ll_data_present = R.id.ll_data_present
    const val ll_live_stream = R.id.ll_live_stream
    const val ll_live_stream_new = R.id.ll_live_stream_new
    const val ll_no_connection = R.id.ll_no_connection
    const val ll_price_details = R.id.ll_price_details
    const val ll_promo_code = R.id.ll_promo_code
    const val ll_state_selection = R.id.ll_state_selection
    const val ll_zoom_live = R.id.ll_zoom_live
    const val ll_zoom_live_new = R.id.ll_zoom_live_new
    const val rvFreeContent = R.id.rvFreeContent
    const val rv_coupon_display = R.id.rv_coupon_display
    const val rv_faculties = R.id.rv_faculties
    const val rv_footer = R.id.rv_footer
    const val tvAnotherCoupon = R.id.tvAnotherCoupon
    const val tvCouponAction = R.id.tvCouponAction
    const val tvCouponCode = R.id.tvCouponCode
    const val tvCouponText = R.id.tvCouponText
    const val tvStudentAmountPayable = R.id.tvStudentAmountPayable
    const val tvStudentAmountPayableAmount = R.id.tvStudentAmountPayableAmount
    const val tvViewAllFreeContent = R.id.tvViewAllFreeContent
    const val tv_change_delivery = R.id.tv_change_delivery
    const val tv_course_desc = R.id.tv_course_desc
    const val tv_course_name = R.id.tv_course_name
    const val tv_no_connection_msg = R.id.tv_no_connection_msg
    const val tv_read_more = R.id.tv_read_more
    const val tv_state_selected = R.id.tv_state_selected
    const val tv_view_all_faculties = R.id.tv_view_all_faculties
    const val tv_view_more_upcoming = R.id.tv_view_more_upcoming
    const val upcoming_tab_layout = R.id.upcoming_tab_layout
    const val upcoming_view_pager = R.id.upcoming_view_pager
}
