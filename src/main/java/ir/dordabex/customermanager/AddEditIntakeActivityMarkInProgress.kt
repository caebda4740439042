/*
 * Saves a copy of the intake whose status is IN_PROGRESS through the intake DAO.
 */
package ir.dordabex.customermanager

internal suspend fun markIntakeInProgress(db: AppDatabase, intake: Intake) {
    db.intakeDao().update(intake.copy(status = "IN_PROGRESS"))
}
