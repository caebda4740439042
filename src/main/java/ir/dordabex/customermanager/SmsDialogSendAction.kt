/*
 * Dialog send handler that marks the shared sending flag, starts the appointment SMS to the
 * customer's phone and reports the event as handled.
 */
package ir.dordabex.customermanager

import kotlin.jvm.internal.Ref

internal class SmsDialogSendAction(
    private val sending: Ref.BooleanRef,
    private val activity: AddEditAppointmentActivity,
    private val appointment: Appointment,
    private val customer: Customer,
    private val message: String,
    private val fromSave: Boolean
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Setting it first means the shared BooleanRef already reads true while sendAppointmentSms
        // runs.
        sending.element = true
        activity.sendAppointmentSms(appointment, customer.phone, message, fromSave)
        return true
    }
}
