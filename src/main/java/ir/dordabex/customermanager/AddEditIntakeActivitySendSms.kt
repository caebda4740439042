/*
 * Splits a message into SMS parts, sends them to the customer's phone, shows a toast for the
 * outcome and then finishes the activity.
 */
package ir.dordabex.customermanager

import android.telephony.SmsManager
import android.widget.Toast

internal class AddEditIntakeActivitySendSms(
    private val message: String,
    private val activity: AddEditIntakeActivity,
    private val customer: Customer,
) : () -> Unit {
    override fun invoke() {
        try {
            val smsManager = SmsManager.getDefault()
            // divideMessage cuts the text into SMS-sized parts; a null result throws and takes the
            // error branch.
            val parts = checkNotNull(smsManager.divideMessage(message))
            SmsGateway.send(activity, customer.phone, parts)
            Toast.makeText(activity, "پیامک ارسال شد", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "خطا در ارسال پیامک", Toast.LENGTH_SHORT).show()
        }
        // Runs whether or not the send succeeded.
        activity.finish()
    }
}
