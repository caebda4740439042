/*
 * Splits the ready-for-delivery message into SMS parts and sends them to the customer's phone,
 * reporting success or failure with a toast.
 */
package ir.dordabex.customermanager

import android.telephony.SmsManager
import android.widget.Toast

class SendReadySmsAction(
    private val message: String,
    private val activity: RepairCenterActivity,
    private val customer: Customer
) : () -> Unit {
    override fun invoke() {
        try {
            val messageParts = SmsManager.getDefault().divideMessage(message)
            SmsGateway.send(activity, customer.phone, messageParts)
            Toast.makeText(activity, "پیامک آماده تحویل ارسال شد", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(activity, "خطا در ارسال پیامک", Toast.LENGTH_SHORT).show()
        }
    }
}
