/*
 * Sends an appointment SMS through SmsGateway and reports the outcome. The platform SmsManager
 * splits the message into parts, which are sent and classed as relayed or sent; a missing SIM or
 * any other exception becomes FAILED with a Persian reason text. Each outcome is logged against
 * the appointment's syncId, and afterSms runs last whatever happened.
 */
package ir.dordabex.customermanager

import android.telephony.SmsManager
import android.widget.Toast

internal class SendSmsAction(
    private val message: String,
    private val activity: AddEditAppointmentActivity,
    private val phone: String,
    private val appointment: Appointment,
    private val fromSave: Boolean
) : () -> Unit {
    override fun invoke() {
        // raw stays empty on success and holds the failure reason otherwise.
        val (status, raw) = try {
            val parts = SmsManager.getDefault().divideMessage(message)
            SmsGateway.send(activity, phone, parts!!)
            (if (SmsGateway.shouldRelay(activity)) {
                AppointmentSmsRules.Status.RELAYED
            } else {
                AppointmentSmsRules.Status.SENT
            }) to ""
        } catch (e: SmsGateway.SimUnavailableException) {
            AppointmentSmsRules.Status.FAILED to "سیم‌کارت انتخاب‌شده در دسترس نیست"
        } catch (e: Exception) {
            AppointmentSmsRules.Status.FAILED to "خطا در ارسال"
        }
        AppointmentSmsLog.record(
            activity,
            appointment.syncId,
            status,
            raw
        )
        // No toast appears for a missing SIM or a relayed send; raw is compared with the same SIM
        // text set above, so both strings must stay identical.
        if (raw != "سیم‌کارت انتخاب‌شده در دسترس نیست" && 
            status != AppointmentSmsRules.Status.RELAYED
        ) {
            Toast.makeText(
                activity, 
                AppointmentSmsRules.resultToast(status, raw), 
                Toast.LENGTH_SHORT
            ).show()
        }
        activity.afterSms(appointment, fromSave)
    }
}
