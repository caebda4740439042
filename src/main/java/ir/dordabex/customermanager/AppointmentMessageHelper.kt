/*
 * Builds the two customer-facing appointment texts, a confirmation and a reminder. Each takes its
 * date and time from appointmentTime, its greeting from GreetingHelper, and the workshop name,
 * which appears in the body and again as the closing line.
 */
package ir.dordabex.customermanager

import android.content.Context

/**
 * سازندهٔ متن پیام ثبت نوبت و یادآوری آن، با نام تعمیرگاه در متن و پایان پیام.
 */
object AppointmentMessageHelper {

    /**
     * An empty stored name is replaced by a fixed default, so messages never show a blank workshop
     * name.
     */
    private fun workshopName(context: Context): String =
        WorkshopPrefs.getWorkshopName(context).ifEmpty { "کارگاه نمونه" }

    /** پیام ثبت شدن نوبت. */
    fun buildConfirmationMessage(context: Context, customer: Customer, appointment: Appointment): String {
        val date = PersianDateUtils.format(appointment.appointmentTime)
        val time = PersianDateUtils.formatTimeOnly(appointment.appointmentTime)
        val ws = workshopName(context)
        // The greeting ends with a Persian comma and newline; the final workshop name has no
        // trailing newline.
        return "${GreetingHelper.titleFor(customer)}،\n" +
                "نوبت شما در $ws برای تاریخ $date ساعت $time ثبت شد.\n" +
                "در صورت نیاز به تغییر زمان با ما تماس بگیرید.\n" +
                ws
    }

    /** پیام یادآوری نوبت. */
    fun buildReminderMessage(context: Context, customer: Customer, appointment: Appointment): String {
        val date = PersianDateUtils.format(appointment.appointmentTime)
        val time = PersianDateUtils.formatTimeOnly(appointment.appointmentTime)
        val ws = workshopName(context)
        return "${GreetingHelper.titleFor(customer)}،\n" +
                "یادآوری می\u200cکنیم نوبت شما در $ws\n" +
                "تاریخ: $date\nساعت: $time\n" +
                "منتظر مراجعه شما هستیم.\n" +
                ws
    }
}
