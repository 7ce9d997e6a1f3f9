package e.a.a.u.c.r0.l.overview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import co.shield.kyvjj.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.valmera.app.data.model.videostore.overview.live.UpcomingLiveModel

/** The student's coupons as a list: each shows its code and prices; a tap applies it. */
class CourseOverviewListenerAdapter(private val context: Context, coupons: ArrayList<CouponsModel>, private val listener: Listener) :
    TextRowAdapter<CouponsModel>(coupons) {

    interface Listener {
        fun applyCoupon(couponsModel: CouponsModel)
    }

    fun setCoupons(coupons: List<CouponsModel>?) = replace(coupons)

    fun addCoupons(coupons: List<CouponsModel>?) = append(coupons)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val coupon = items[position]
        holder.bind(coupon.coupon?.code ?: context.getString(R.string.no_coupon), coupon.priceDetails?.lastOrNull()?.value) { listener.applyCoupon(coupon) }
    }
}

/** The coupons of the coupon sheet; a tap applies one. */
class CourseOverviewAdapterListener(coupons: MutableList<CouponsModel>, private val listener: Listener) : TextRowAdapter<CouponsModel>(coupons) {

    interface Listener {
        fun applyCoupon(couponsModel: CouponsModel)
    }

    fun setCoupons(coupons: List<CouponsModel>?) = replace(coupons)

    fun addCoupons(coupons: List<CouponsModel>?) = append(coupons)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val coupon = items[position]
        holder.bind(coupon.coupon?.code, coupon.priceDetails?.lastOrNull()?.let { "${it.label} ${it.value}" }) { listener.applyCoupon(coupon) }
    }
}

/** Price rows: a label and its amount. */
class PriceAdapter(prices: ArrayList<CouponPriceDetail>) : TextRowAdapter<CouponPriceDetail>(prices) {

    fun updateItems(prices: List<CouponPriceDetail>?) = replace(prices)

    fun setPriceDetails(prices: List<CouponPriceDetail>?) = replace(prices)

    fun updateList(prices: List<CouponPriceDetail>?) = replace(prices)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) = holder.bind(items[position].label, items[position].value)
}

/** The footer's cards: other courses (a tap opens one) and actions (a tap sends the action's id and value, and the courses it selects replace the cards). */
class FooterAdapter(cards: ArrayList<CourseFooterModel>, private val listener: Listener) : TextRowAdapter<CourseFooterModel>(cards) {

    interface Listener {
        fun onCourseClick(course: CourseBaseModel)
        fun onActionClick(id: Int, value: String?)
    }

    fun setItems(cards: ArrayList<CourseFooterModel>) = replace(cards)

    /** The courses that footer action `actionId` selected, each as a course card. */
    fun updateCourse(actionId: Int, courses: CourseListModel.CourseList) = replace(courses.courses?.map { CourseFooterModel(course = it) })

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val card = items[position]
        holder.bind(card.title, card.course?.name ?: card.actionText) {
            card.course?.let { listener.onCourseClick(it) } ?: listener.onActionClick(card.actionId, card.actionValue)
        }
    }
}

/** The course's faculty; a tap on one opens the faculty screen for them. */
class CouponCallbacks(private val listener: Listener) : TextRowAdapter<FacultiesInfoModel>() {

    interface Listener {
        fun openFaculties(facultiesInfoModel: FacultiesInfoModel)
    }

    fun clear() = replace(null)

    fun setItems(context: Context, faculty: List<FacultiesInfoModel>) = replace(faculty)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) =
        holder.bind(items[position].name, null) { listener.openFaculties(items[position]) }
}

/**
 * The upcoming live classes as pages (a tab each). A tap joins the class, or follows the card's
 * deeplink when it has one. userType is the session's user type (AppConstants.UserType).
 */
class CourseLiveCardListener(private val context: Context, private val listener: Listener, private val userType: Int) : PagerAdapter() {

    interface Listener {
        fun startAgoraLive(liveModel: UpcomingLiveModel, position: Int)
        fun openLiveDeeplink(model: UpcomingLiveModel, position: Int)
    }

    private val classes = ArrayList<UpcomingLiveModel>()
    private var purchased = false

    fun setUpcomingClasses(isRefresh: Boolean, isPurchased: Boolean, upcoming: List<UpcomingLiveModel>) {
        if (isRefresh) classes.clear()
        classes.addAll(upcoming)
        purchased = isPurchased
        notifyDataSetChanged()
    }

    override fun getCount() = classes.size

    override fun getPageTitle(position: Int) = classes[position].liveCard?.text2

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val live = classes[position]
        val page = TextRowHolder(container)
        page.bind(live.liveCard?.text, live.liveCard?.cta?.text) {
            if (live.liveCard?.cta?.deeplink != null) listener.openLiveDeeplink(live, position) else listener.startAgoraLive(live, position)
        }
        container.addView(page.itemView)
        return page.itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    override fun getItemPosition(item: Any) = POSITION_NONE
}

/** The upcoming live classes of the upcoming sheet; a tap joins one and closes the sheet. */
class CourseCtaListener(private val listener: Listener, private val userType: Int) : TextRowAdapter<UpcomingLiveModel>() {

    interface Listener {
        fun startAgoraLiveAndDismiss(liveModel: UpcomingLiveModel, position: Int)
    }

    fun updateList(isRefresh: Boolean, upcoming: ArrayList<UpcomingLiveModel>) = if (isRefresh) replace(upcoming) else append(upcoming)

    override fun onBindViewHolder(holder: TextRowHolder, position: Int) {
        val live = items[position]
        holder.bind(live.liveCard?.text, live.liveCard?.text2) { listener.startAgoraLiveAndDismiss(live, position) }
    }
}
