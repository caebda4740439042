/*
 * Defines the states an appointment can be in, each with the display label shown for it.
 */
package ir.dordabex.customermanager

enum class AppointmentStatus(val label: String) {
    REGISTERED("ثبت شده"),
    CONFIRMED("تأیید شده"),
    CONVERTED("تبدیل شده به پذیرش"),
    DONE("انجام شد"),
    CANCELED("لغو شد"),
    NO_SHOW("عدم مراجعه"),
    RESCHEDULED("انتقال به تاریخ جدید"),
}
