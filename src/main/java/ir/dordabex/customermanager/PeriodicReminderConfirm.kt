package ir.dordabex.customermanager

import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Builds and persists the periodic-service reminder (date / km / date+km) for
 * the open intake. Saving requires a coherent trigger: a positive month count
 * for date mode, a positive interval for mileage modes, and a current-km
 * reading so the absolute target mileage can be derived.
 */
internal class PeriodicReminderConfirm(
    private val monthInput: EditText,
    private val currentKmInput: EditText,
    private val kmIntervalInput: EditText,
    private val selectedMode: Ref.IntRef,
    private val intake: Intake,
    private val periodicServices: List<String>,
    private val activity: ReadyDeliveryActivity
) : () -> Boolean {

    override fun invoke(): Boolean {
        // Empty or non-numeric month text becomes 0, which the date check below then rejects.
        val months = monthInput.text.toString().toIntOrNull() ?: 0
        val currentKm = ThousandSeparatorWatcher.readValue(currentKmInput)
        val kmInterval = ThousandSeparatorWatcher.readValue(kmIntervalInput)

        // Any index other than 0 or 1 falls through to the combined date-and-km mode.
        val mode = when (selectedMode.element) {
            0 -> "DATE"
            1 -> "MILEAGE"
            else -> "DATE_AND_MILEAGE"
        }

        val isMileageEnabled = mode == "MILEAGE" || mode == "DATE_AND_MILEAGE"
        val isDateEnabled = mode == "DATE" || mode == "DATE_AND_MILEAGE"

        // Each enabled trigger must carry a sensible magnitude before we save.
        if (isDateEnabled && months <= 0) {
            monthInput.error = "تعداد ماه را وارد کنید"
            return false
        }
        if (isMileageEnabled && kmInterval <= 0) {
            kmIntervalInput.error = "فاصله کیلومتری را وارد کنید"
            return false
        }
        if (isMileageEnabled && currentKm <= 0) {
            currentKmInput.error = "کیلومتر فعلی خودرو لازم است"
            return false
        }

        // Stores an absolute target, e.g. current 52,000 km plus a 5,000 interval gives 57,000.
        val nextKm = if (isMileageEnabled) currentKm + kmInterval else 0L
        val nextDate = if (isDateEnabled) {
            val cal = Calendar.getInstance()
            cal.timeInMillis = System.currentTimeMillis()
            // Calendar clamps the day, so one month after Jan 31 lands on the last day of
            // February.
            cal.add(Calendar.MONTH, months)
            cal.timeInMillis
        } else 0L

        val updatedIntake = intake.copy(
            reminderMode = mode,
            reminderMonths = months,
            reminderDueMileageKm = nextKm,
            reminderDueDate = nextDate,
            reminderServiceType = periodicServices.joinToString("، "),
            // One reminder for the visit replaces any per-service reminders set before.
            remindersData = "",
            currentMileage = if (currentKm > 0) currentKm else intake.currentMileage
        )

        // The write runs asynchronously, so returning true does not mean the save has finished.
        activity.lifecycleScope.launch {
            activity.savePeriodicReminder(updatedIntake)
        }
        return true
    }
}
