package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * نتیجهٔ دیالوگ یادآوری تفکیکی: ورودی جاری با specهای انتخاب‌شده (و کیلومتر به‌روزشده،
 * اگر وارد شده باشد) آپدیت و در دیتابیس ذخیره می‌شود.
 */
internal class ReadyDeliveryActivityShowPerServiceReminderDialog(private val intake: Intake, private val activity: ReadyDeliveryActivity) : (Long, List<ReminderSpecs.Spec>) -> Unit {
        /**
         * pickPrimary must return non-null for these specs, otherwise the !! throws. An odometer
         * value of 0 or less keeps the existing mileage.
         */
        override fun invoke(updatedOdometerKm: Long, specs: List<ReminderSpecs.Spec>) {
            // spec اصلی ستون‌های تکی یادآوری را پر می‌کند.
            val primary = ReminderSpecs.pickPrimary(specs)!!
            val updated = intake.copy(
                currentMileage = if (updatedOdometerKm > 0L) updatedOdometerKm else intake.currentMileage,
                reminderMode = primary.mode,
                reminderMonths = primary.months,
                reminderDueDate = primary.dueDate,
                reminderDueMileageKm = primary.dueMileageKm,
                reminderServiceType = ReminderSpecs.summaryNames(specs),
                remindersData = ReminderSpecs.encode(specs),
            )
            // Runs in the activity's lifecycle scope and is cancelled if the activity is
            // destroyed. currentIntake changes only after the update returns.
            activity.lifecycleScope.launch {
                AppDatabase.getInstance(activity.application).intakeDao().update(updated)
                activity.currentIntake = updated
                activity.showMessage("یادآوری ${specs.size} خدمت ثبت شد و هنگام تحویل به سابقه منتقل می‌شود")
            }
        }
    }
