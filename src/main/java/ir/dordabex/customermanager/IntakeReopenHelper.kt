package ir.dordabex.customermanager

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Database side of reopening a delivered intake. */
object IntakeReopenHelper {

    /**
     * Moves the intake back to the status mapped from [targetChoice]. Returns false when the
     * choice has no status, the intake is missing, or it can't be reopened.
     */
    suspend fun reopen(context: Context, intakeId: Long, targetChoice: String): Boolean = withContext(Dispatchers.IO) {
        // An unmapped choice returns false before the database is touched.
        val newStatus = IntakeReopenLogic.targetStatus(targetChoice) ?: return@withContext false
        val db = AppDatabase.getInstance(context)
        val intake = db.intakeDao().getById(intakeId) ?: return@withContext false
        // Checks the stored status, not the caller's idea of it.
        if (!IntakeReopenLogic.canReopen(intake.status)) return@withContext false
        val updated = intake.copy(status = newStatus)
        db.intakeDao().update(updated)
        true
    }
}
