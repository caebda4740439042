package ir.dordabex.customermanager

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object IntakeDeleteFlow {

    private const val OPTION_INTAKE_ONLY = "حذف فقط پذیرش (سابقه خدمت در پرونده بماند)"

    private const val OPTION_CANCEL = "انصراف"

    // Both options name both sides explicitly so the admin can tell
    // "delete one" from "delete both".
    private const val OPTION_BOTH =
        "حذف پذیرش و سابقه خدمت مرتبط"

    /**
     * Entry: the admin taps "حذف" on an intake. Delete permission is checked first, then
     * [Intake.convertedServiceRecordId] is used to look up a linked service record.
     * Linked → 3-option single-select (both / intake-only / cancel).
     * Unlinked → binary confirm.
     */
    fun confirmAndDelete(activity: AppCompatActivity, intake: Intake, onDone: () -> Unit = {}) {
        // A denied user gets no dialog, and onDone is never called.
        if (RoleGuard.denyDelete(activity)) return
        activity.lifecycleScope.launch {
            // Zero means the intake was never converted, so the lookup is skipped. A nonzero id
            // whose record no longer exists also yields null and gets the plain confirm.
            val linked = if (intake.convertedServiceRecordId != 0L) {
                // The database read runs on IO; the dialogs below run after it in lifecycleScope,
                // which uses the main thread.
                withContext(Dispatchers.IO) {
                    AppDatabase.getInstance(activity).serviceRecordDao()
                        .getById(intake.convertedServiceRecordId)
                }
            } else null

            if (linked == null) {
                GlassDialog.showConfirm(
                    activity,
                    "حذف پذیرش",
                    "آیا از حذف این پذیرش اطمینان دارید؟\n\nفقط همین رکورد حذف می‌شود و مشتری و خودرو حذف نخواهند شد.",
                    confirmText = "حذف",
                    cancelText = OPTION_CANCEL
                ) { perform(activity, intake, alsoDeleteRecord = false, onDone = onDone) }
            } else {
                GlassDialog.showSingleSelect(
                    activity,
                    title = "این خودرو تحویل شده و سابقه خدمت دارد",
                    items = listOf(OPTION_BOTH, OPTION_INTAKE_ONLY, OPTION_CANCEL),
                    showSearch = false,
                ) { picked ->
                    when (picked) {
                        // Picks are matched by exact string equality against the same constants
                        // passed as options. Cancel or any other value matches nothing, so nothing
                        // is deleted and onDone is not called.
                        OPTION_BOTH -> perform(activity, intake, alsoDeleteRecord = true, onDone = onDone)
                        OPTION_INTAKE_ONLY -> perform(activity, intake, alsoDeleteRecord = false, onDone = onDone)
                    }
                }
            }
        }
    }

    /**
     * Entry for deleting a service record. Delete permission is checked first. The record may
     * have been created from an intake, so the linked intake is looked up next:
     *  - No linked Intake → plain delete confirm, then [deleteRecordOnly] and [onDone].
     *  - Linked Intake found → a single-select with
     *    [DeleteLinkRules.recordOptions] decides whether both or only the record are deleted.
     */
    fun confirmAndDeleteRecord(
        activity: AppCompatActivity,
        record: ServiceRecord,
        deleteRecordOnly: () -> Unit,
        onDone: () -> Unit
    ) {
        if (RoleGuard.denyDelete(activity)) return
        activity.lifecycleScope.launch {
            val linked = withContext(Dispatchers.IO) {
                AppDatabase.getInstance(activity).intakeDao().getByServiceRecordId(record.id)
            }
            if (linked == null) {
                ConfirmDialogHelper.confirmDelete(activity, "آیا از حذف این خدمت اطمینان دارید؟") {
                    deleteRecordOnly(); onDone()
                }
                // This ends the coroutine so the linked-intake selector is not shown as well.
                return@launch
            }

            // Intake-linked record: let the admin pick what gets deleted.
            GlassDialog.showSingleSelect(
                activity,
                title = "این سابقه از تحویل یک پذیرش ساخته شده؛ پذیرش و فاکتورش در «مرور روز» و گزارش مالی هست",
                items = DeleteLinkRules.recordOptions,
                showSearch = false,
            ) { picked ->
                when (DeleteLinkRules.choiceOf(picked)) {
                    // The record id deleted here comes from the linked intake's
                    // convertedServiceRecordId, not from record.id.
                    DeleteLinkRules.Choice.BOTH -> perform(activity, linked, alsoDeleteRecord = true, onDone = onDone)
                    // Only the record is removed, through the caller's own delete; the intake
                    // stays.
                    DeleteLinkRules.Choice.RECORD_ONLY -> { deleteRecordOnly(); onDone() }
                    else -> Unit // cancel
                }
            }
        }
    }

    /**
     * Non-interactive, suspending delete for a batch of intakes through [LinkedDelete].
     * No service records are passed for deletion. Returns the result of [LinkedDelete.delete].
     */
    suspend fun deleteIntakesNow(activity: AppCompatActivity, intakes: Collection<Intake>): Int =
        LinkedDelete.delete(activity, intakes.map { it.id }, emptyList())

    private fun perform(activity: AppCompatActivity, intake: Intake, alsoDeleteRecord: Boolean, onDone: () -> Unit) {
        activity.lifecycleScope.launch {
            val recordId = intake.convertedServiceRecordId
            // Deletes go through LinkedDelete; the linked record is only included when
            // requested and when the intake actually has one.
            val outcome = runCatching {
                LinkedDelete.delete(
                    activity,
                    listOf(intake.id),
                    if (alsoDeleteRecord && recordId != 0L) listOf(recordId) else emptyList()
                )
            }
            Toast.makeText(
                activity,
                when {
                    outcome.isFailure -> "حذف انجام نشد؛ چیزی پاک نشد. دوباره تلاش کنید."
                    alsoDeleteRecord -> "پذیرش و سابقه مرتبط حذف شد"
                    else -> "پذیرش حذف شد"
                },
                Toast.LENGTH_SHORT
            ).show()
            // onDone runs only when LinkedDelete returned without throwing. After a failure the
            // caller gets no callback and keeps its current state.
            if (outcome.isSuccess) onDone()
        }
    }
}
