package app.course

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import billing.Billing
import com.google.gson.JsonObject
import app.utils.AppConstants
import app.utils.CallUtils
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import androidx.appcompat.app.AppCompatActivity
import app.course.updates.CourseUpdatesFragment
import co.shield.kyvjj.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import e.a.a.u.c.r0.l.overview.CourseOverviewFragment

/**
 * A course's screen, for the course of PARAM_COURSE_ID (named PARAM_COURSE_NAME): its overview, or
 * (PARAM_TAB "updates") its content updates. It answers both screens' host callbacks.
 */
class CourseActivity : AppCompatActivity(), CourseUpdatesFragment.FragmentListener, CourseOverviewFragment.CourseOverviewListener {

    private var courseId = -1
    private val disposables = CompositeDisposable()
    private var couponApplied = false
    private var amount = 0L
    private var addressId: Int? = null
    private var redeemId = ""
    private val overview get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as? CourseOverviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        val courseName = intent.getStringExtra("PARAM_COURSE_NAME").orEmpty()
        title = courseName
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    if (intent.getStringExtra("PARAM_TAB") == "updates") CourseUpdatesFragment.newInstance(courseId, courseName)
                    else CourseOverviewFragment.newInstance(courseId, false, courseName)
                )
                .commit()
        }
    }

    /** The overview loads once its view is set up. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (savedInstanceState == null) overview?.fetchOverview()
    }

    // Robolectric's android-all, which the build compiles against, holds the platform's hidden
    // Context.getUserId(): Int, which the public SDK leaves out; this is the listener's own method.
    @Suppress("RETURN_TYPE_MISMATCH_ON_OVERRIDE")
    override fun getUserId(): Long = (application as ValmeraApplication).appComponent.dataManager().userId.toLong()

    override fun openContent(contentId: Int, userId: Long, courseId: Int, resTitle: String) {
        startActivity(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_FOLDER_ID", contentId)
                .putExtra("PARAM_TITLE", resTitle)
        )
    }

    private fun toast(message: String?) {
        if (!message.isNullOrBlank()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.host_progress).visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** The state the course was bought in is shown as the purchase state. */
    override fun showStates(states: GetOverviewModel.States?) {
        states?.let { overview?.setSelectedState(it) }
    }

    /** The overview reports what the user did (an event name such as "liked_course"): it is logged for analytics. */
    override fun showMessage(message: String?, enabled: Boolean) {
        message?.let { AppConstants.logEvent(this, it) }
    }

    override fun openAllContent() {
        startActivity(Intent(this, ContentActivity::class.java).putExtra("PARAM_COURSE_ID", courseId).putExtra("PARAM_FOLDER_ID", -1))
    }

    /** The course's own screen, where its owner edits it. */
    override fun onActionClick() {
        startActivity(Intent(this, OnlineBatchDetailActivity::class.java).putExtra("PARAM_COURSE_ID", courseId).putExtra("PARAM_COURSE_NAME", title))
    }

    /** The coupon's state (1 applied) and code, as the overview last showed them. */
    override fun onActivityResultMessage(resultCode: Int, message: String?) {
        couponApplied = resultCode == 1
    }

    override fun hideContent() {}

    override fun showOverview(metaData: GetOverviewModel.MetaData?, overViewModel: GetOverviewModel.OverViewModel?) {
        overViewModel?.overViewCourseModel?.details?.name?.let { title = it }
    }

    /** The overview hands on the applied coupon's redeem id ("" when none), which the purchase redeems. */
    override fun onCourseNameChanged(courseName: String?) {
        redeemId = courseName.orEmpty()
    }

    override fun hideBottomSheet() {}

    /** The fragment hands on the delivery address chosen for the purchase. */
    override fun onCourseIdChanged(courseId: Int?) {
        addressId = courseId
    }

    /** Publishes the course, then shows it again; a refusal is shown as the server's message. */
    override fun publishCourse() {
        val data = (application as ValmeraApplication).appComponent.dataManager()
        disposables.add(
            data.publishCourse(data.accessToken, courseId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ toast(it.message); overview?.reloadOverview() }, { toast((it as? RetrofitException)?.errorMessage ?: it.message) })
        )
    }

    /** Lists the course's social pages; the one picked opens. */
    override fun showSocialLinks(links: GetOverviewModel.SocialLinks?) {
        val pages = listOfNotNull(
            links?.whatsapp?.let { "WhatsApp" to it }, links?.facebook?.let { "Facebook" to it }, links?.telegram?.let { "Telegram" to it }
        )
        if (pages.isEmpty()) return
        AlertDialog.Builder(this).setTitle(R.string.share)
            .setItems(pages.map { it.first }.toTypedArray()) { _, which -> CallUtils.openUrl(this, pages[which].second) }
            .show()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /** The amount to pay, in paise, shown under the course's name. */
    override fun onAmountUpdated(totalAmount: Long) {
        amount = totalAmount
        supportActionBar?.subtitle = if (totalAmount > 0) "₹%.2f".format(totalAmount / 100.0) else null
    }

    override fun getCourseId(): Long = courseId.toLong()

    override fun setCouponApplied(applied: Boolean) {
        couponApplied = applied
    }

    /** The overview hands on the course's name, which titles the screen. */
    override fun onErrorMessage(message: String?) {
        message?.let { title = it }
    }

    override fun dismissSheet() {}

    /** Checkout is ready (after the address, when the course is shipped): the course is paid for. */
    override fun onCourseLoaded() = proceedToCheckout()

    /**
     * Pays the amount due through the billing service, then buys the course with that payment; an
     * unpaid checkout only says so.
     */
    override fun proceedToCheckout() {
        val paymentId = Billing.pay(amount)
        if (paymentId == null) {
            toast(getString(R.string.payment_not_completed))
            return
        }
        val data = (application as ValmeraApplication).appComponent.dataManager()
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addressId?.let { addProperty("addressId", it) }
            if (couponApplied && redeemId.isNotEmpty()) addProperty("redeemId", redeemId)
        }
        disposables.add(
            data.purchaseCourse(data.accessToken, courseId, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ toast(it.message); overview?.reloadOverview() }, { toast((it as? RetrofitException)?.errorMessage ?: it.message) })
        )
    }

    override fun addToMyCourse() = toast(getString(R.string.added_to_my_courses))
}
