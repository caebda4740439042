/*
 * Persists the updated intake, then sets it as current and shows a confirmation.
 */
package ir.dordabex.customermanager

internal suspend fun ReadyDeliveryActivity.savePeriodicReminder(updated: Intake) {
    AppDatabase.getInstance(application).intakeDao().update(updated)
    currentIntake = updated
    showMessage("یادآوری ثبت شد و هنگام تحویل به سابقه منتقل می‌شود")
}
