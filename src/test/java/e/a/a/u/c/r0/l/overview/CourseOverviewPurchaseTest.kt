/*
 * Checks pricing, coupons, checkout, addresses, installments and receipts on the course overview
 * for students, tutors and owners. Whether a payment goes through depends on Billing: a buy tap
 * ends in the payment-not-completed toast unless Billing.approveNextPayment() was called first.
 * Coupon rows are read by binding them through the adapter, so no layout pass is needed. Most
 * results arrive asynchronously, so checks poll with waitUntil and awaitToast.
 */
package e.a.a.u.c.r0.l.overview

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.main.ui.screens.dialogs.success.SuccessDialog
import backend.Courses
import billing.Billing
import co.shield.kyvjj.R
import co.valmera.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class CourseOverviewPurchaseTest : OverviewTest() {

    /**
     * Binds row i of the coupon list straight through its adapter.
     */
    private fun coupon(i: Int) = bound(activity.findViewById(R.id.rv_coupon_display), i)

    /**
     * Gives an empty list while the adapter is not set yet (itemCount null counts as 0), so
     * waitUntil can poll before the coupons load.
     */
    private fun couponRows() = (0 until (activity.findViewById<RecyclerView>(R.id.rv_coupon_display).adapter?.itemCount ?: 0))
        .map { coupon(it).findViewById<TextView>(R.id.tv_content_name).text.toString() }

    /**
     * Polls until the latest toast has exactly this text; an earlier toast with other text does
     * not end the wait.
     */
    private fun awaitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun aStudentSeesTheCouponsAndAppliesOneFromTheList() {
        open()
        waitUntil { couponRows().size == 3 }
        // The no-coupon entry comes first, so index 1 below is NEW20.
        assertEquals(listOf(activity.getString(R.string.no_coupon), "NEW20", "GRAB200"), couponRows())
        assertEquals("₹5098.00", text(R.id.tvStudentAmountPayableAmount))
        coupon(1).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is SuccessDialog }
        // Applying NEW20 lowers ₹5098.00 by ₹999.80, which is 20% of the ₹4999.00 selling price
        // shown in the owner's breakup.
        waitUntil { text(R.id.tvStudentAmountPayableAmount) == "₹4098.20" }
        assertEquals("NEW20", text(R.id.tvCouponCode))
    }

    @Test
    fun aTutorTypesCodesInTheCouponSheetAndRemovesTheAppliedOne() {
        // Course 14 with user 1 starts with no coupon applied, so the action reads APPLY.
        open(courseId = 14, user = 1)
        waitUntil { text(R.id.tvCouponCode) == "Have a coupon code?" && text(R.id.tvCouponAction) == "APPLY" }
        view(R.id.tvCouponAction).performClick()
        // The coupon sheet is a dialog outside the activity's view tree, so it is read from the
        // fragment.
        val sheet = fragment.couponDialog!!
        waitUntil { sheet.findViewById<TextView>(R.id.tvStudentBSHeading)!!.text.toString() == "Have a coupon code?" }
        sheet.findViewById<EditText>(R.id.couponCodeStudent)!!.setText("BOGUS")
        sheet.findViewById<TextView>(R.id.couponActionStudent)!!.performClick()
        // An invalid code gives a message on the screen and no success dialog.
        waitUntil { text(R.id.tvCouponText) == "BOGUS is not a valid coupon for this course" }
        assertTrue(ShadowDialog.getLatestDialog() !is SuccessDialog)

        view(R.id.tvAnotherCoupon).performClick()
        // tvAnotherCoupon opens a new sheet, so the fragment's dialog is read again instead of
        // reusing the old one.
        val again = fragment.couponDialog!!
        waitUntil { again.findViewById<TextView>(R.id.tvStudentBSHeading)!!.text.toString() == "Have a coupon code?" }
        // Typed in lower case; the copied code below is GRAB200, so this path matches codes
        // without regard to case and stores them in upper case.
        again.findViewById<EditText>(R.id.couponCodeStudent)!!.setText("grab200")
        again.findViewById<TextView>(R.id.couponActionStudent)!!.performClick()
        waitUntil { ShadowDialog.getLatestDialog() is SuccessDialog && text(R.id.tvCouponAction) == "REMOVE" }
        // Copies the applied code to the system clipboard.
        fragment.copyCouponCode()
        assertEquals("GRAB200", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        view(R.id.tvCouponAction).performClick()
        awaitToast(activity.getString(R.string.coupon_removed))
        // Retrying after the removal leaves the sheet's code field empty.
        fragment.onCouponRetryClick()
        assertEquals("", fragment.couponDialog!!.findViewById<EditText>(R.id.couponCodeStudent)!!.text.toString())
    }

    @Test
    fun anOwnerSeesThePricingBreakup() {
        open(user = 1)
        assertEquals(activity.getString(R.string.pricing_breakup), text(R.id.tv_resale_pricing))
        view(R.id.tv_resale_pricing).performClick()
        val breakup = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("₹ 4999.00/-", breakup.findViewById<TextView>(R.id.tv_selling_price)!!.text.toString())
        // The owner's share of ₹4499.10 is 90% of the ₹4999.00 selling price.
        assertEquals("₹ 4499.10/-", breakup.findViewById<TextView>(R.id.tv_your_share)!!.text.toString())
    }

    @Test
    fun checkoutIsUnpaidUnlessTheBillingServiceApprovesItThenTheScreenShowsThePurchase() {
        open()
        // Waits for the coupon row to load so that checkout starts from a priced screen.
        waitUntil { text(R.id.tvCouponAction).isNotEmpty() }
        assertEquals(activity.getString(R.string.overview_buy_now), text(R.id.btn_bottom))
        view(R.id.btn_bottom).performClick()
        // Without an approval the tap fails, and the toast is the only result.
        assertEquals(activity.getString(R.string.payment_not_completed), ShadowToast.getTextOfLatestToast())
        // Approves only the next payment, so the following tap goes through.
        Billing.approveNextPayment()
        view(R.id.btn_bottom).performClick()
        awaitToast("Course purchased")
        // The purchase is stored for user 2, the default of open(), in course 11's purchases.
        assertTrue(Courses.course("11").getAsJsonArray("purchases").any { it.asJsonObject.get("userId").asInt == 2 })
        waitUntil { shown(R.id.ll_payment_summary) }
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy")), text(R.id.tv_date_purchased))
        // After purchase the buy button and the price details are hidden and the payment summary
        // shows instead.
        assertFalse(shown(R.id.ll_bottom_btn) || shown(R.id.llStudentPriceDetails))
    }

    @Test
    fun aShippedCourseAsksForTheAddressFirst() {
        // Course 14 needs an address before payment, so the buy tap opens AddAddressActivity for a
        // result with IS_BUY_PROCESS set.
        open(courseId = 14)
        view(R.id.btn_bottom).performClick()
        val address = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AddAddressActivity::class.java.name, address.intent.component!!.className)
        assertTrue(address.intent.getBooleanExtra("IS_BUY_PROCESS", false))
        // Approval has to come before the result, because returning an address goes straight on to
        // payment.
        Billing.approveNextPayment()
        shadowOf(activity).receiveResult(address.intent, Activity.RESULT_OK, Intent().putExtra("ADDRESS_ID", 7))
        awaitToast("Course purchased")
        // For user 8 the same tap opens EditDeleteAddressActivity instead of the add screen.
        open(courseId = 14, user = 8)
        view(R.id.btn_bottom).performClick()
        assertEquals(EditDeleteAddressActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun thePurchaseStateAndTheInstallmentsShow() {
        open()
        assertEquals("Purchasing in Karnataka", text(R.id.tv_state_selected))
        view(R.id.ll_pay_installments).performClick()
        // also{} checks the started class and passes the same intent on to read its URL extra.
        assertEquals("https://pay.valmera.example/installments/11", started().also { assertEquals(CMSWebviewActivity::class.java.name, it.component!!.className) }.getStringExtra("PARAM_CMS_URL"))
        view(R.id.ll_payment_installments_student).performClick()
        assertEquals("https://pay.valmera.example/plan/11", started().getStringExtra("PARAM_CMS_URL"))
    }

    @Test
    fun aBuyerDownloadsThePaymentReceipt() {
        // Granting storage before open lets the receipt tap start the download service directly
        // instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open(user = 8)
        view(R.id.ll_download_receipt).performClick()
        val service = shadowOf(app).nextStartedService
        assertEquals(DownloadPaymentReceiptService::class.java.name, service.component!!.className)
        // The receipt file name joins course 11 and user 8.
        assertTrue(service.getBundleExtra("param_bundle")!!.getString("param_download_url")!!.endsWith("/media/receipts/11-8.pdf"))
        assertEquals(activity.getString(R.string.receipt_being_downloaded_check_notification), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aStudentWhoseTrialEndedIsOfferedTheCourse() {
        open(user = 9)
        // The trial sheet is posted by the screen itself, so the main looper is run until it
        // shows.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("Your free trial has ended", sheet.findViewById<TextView>(R.id.tv_trial_title)!!.text.toString())
        // The sheet's buy button takes the same checkout path, so without an approval it ends in
        // the same toast.
        sheet.findViewById<TextView>(R.id.btn_buy_now)!!.performClick()
        assertEquals(activity.getString(R.string.payment_not_completed), ShadowToast.getTextOfLatestToast())
    }
}
