/*
 * Sends the card message to the customer's phone by SMS and reports the outcome with a short
 * toast.
 */
package ir.dordabex.customermanager

import android.telephony.SmsManager
import android.widget.Toast

internal class CustomerDetailActivitySendCardAction(private val message: String, private val activity: CustomerDetailActivity, private val customer: Customer, private val cardNumber: Int) : () -> Unit {
    override fun invoke() {
        try {
            // پیام بلند را به چند بخش تقسیم کن
            val parts = SmsManager.getDefault().divideMessage(message)
            SmsGateway.send(activity, customer.phone, parts)
            Toast.makeText(activity, "اطلاعات کارت $cardNumber ارسال شد", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            // An exception while splitting or sending shows this failure toast, and the success
            // toast is not shown.
            Toast.makeText(activity, "خطا در ارسال پیامک", Toast.LENGTH_SHORT).show()
        }
    }
}
