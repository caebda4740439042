/*
 * Sends the acknowledgement text by SMS, split into parts by SmsManager, then marks the
 * acknowledgement as sent and shows a short toast.
 */
package ir.dordabex.customermanager

import android.telephony.SmsManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SendAcknowledgementAction(
    private val activity: RepairCenterActivity,
    private val phone: String,
    private val text: String,
    private val db: AppDatabase,
    private val ackId: Long
) : () -> Unit {
    override fun invoke() {
        try {
            SmsGateway.send(activity, phone, SmsManager.getDefault().divideMessage(text))
            activity.lifecycleScope.launch { db.warningDao().markSmsSent(ackId) }
            Toast.makeText(activity, "آگاهی ثبت و پیامک برای مشتری ارسال شد", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(activity, "آگاهی ثبت شد ولی ارسال پیامک ناموفق بود", Toast.LENGTH_LONG).show()
        }
    }
}
