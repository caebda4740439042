package ir.dordabex.customermanager

/** ذخیرهٔ ورودی به‌روزشده (کارمزد دست) در دیتابیس. */
internal suspend fun ReadyDeliveryActivity.saveLaborCost(updated: Intake) {
    // Only writes the row. currentIntake is not updated here, so the caller must keep it in sync.
    AppDatabase.getInstance(application).intakeDao().update(updated)
}
