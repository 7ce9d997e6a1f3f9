// Stand-in for the payment (billing) service the app's checkout pays through, which can't be had
// here. It answers every payment unpaid; only a test's own call to approveNextPayment makes the
// next payment go through.
package billing

import java.util.UUID

object Billing {
    private var approveNext = false

    /** For tests: the next payment is approved. */
    fun approveNextPayment() {
        approveNext = true
    }

    /** Pays the amount (in paise): the payment's id, or null when it was not paid. */
    fun pay(amountInPaise: Long): String? {
        val paid = approveNext && amountInPaise > 0
        approveNext = false
        return if (paid) "pay_" + UUID.randomUUID().toString().take(12) else null
    }
}
