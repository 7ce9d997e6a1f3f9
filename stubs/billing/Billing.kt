// Stand-in for the payment (billing) service the app's checkout pays through, which can't be had
// here. It answers every payment unpaid; only a test's own call to approveNextPayment makes the
// next payment go through. It keeps the approved payments, which the backend stand-in settles.
package billing

import java.util.UUID

object Billing {
    private var approveNext = false
    private val payments = HashMap<String, Long>()

    /** For tests: the next payment is approved. */
    fun approveNextPayment() {
        approveNext = true
    }

    /** Pays the amount (in paise): the payment's id, or null when it was not paid. */
    fun pay(amountInPaise: Long): String? {
        val paid = approveNext && amountInPaise > 0
        approveNext = false
        return if (paid) ("pay_" + UUID.randomUUID().toString().take(12)).also { payments[it] = amountInPaise } else null
    }

    /** The amount (in paise) of an approved payment, once: a payment settled before, or never approved, gives null. */
    fun settle(paymentId: String?): Long? = payments.remove(paymentId)
}
