/*
 * Saves the picked date in milliseconds on the activity and relabels the date button with that
 * date as formatted by PersianDateUtils.
 */
package ir.dordabex.customermanager

internal class AddEditIntakeActivityDateChanged(private val activity: AddEditIntakeActivity) : (Long) -> Unit {
    override fun invoke(millis: Long) {
        activity.intakeDateMillis = millis
        activity.binding.buttonIntakeDate.text =
            "تاریخ ثبت پذیرش: ${PersianDateUtils.format(millis)}"
    }
}
