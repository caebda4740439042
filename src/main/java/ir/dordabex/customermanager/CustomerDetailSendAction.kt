/*
 * Sends message by SMS to the customer's phone when invoked, and shows a toast saying whether it
 * was sent or whether any exception was thrown.
 */
package ir.dordabex.customermanager

import android.telephony.SmsManager
import android.widget.Toast

class CustomerDetailSendAction(
    private val message: String,
    private val activity: CustomerDetailActivity,
    private val customer: Customer
) : () -> Unit {
    override fun invoke() {
        try {
            // Splitting first lets a long text go out as several SMS-sized parts instead of
            // failing as one.
            val parts = SmsManager.getDefault().divideMessage(message)
            SmsGateway.send(activity, customer.phone, parts)
            Toast.makeText(activity, "پیامک موقعیت تعمیرگاه ارسال شد", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(activity, "خطا در ارسال پیامک", Toast.LENGTH_SHORT).show()
        }
    }
}
