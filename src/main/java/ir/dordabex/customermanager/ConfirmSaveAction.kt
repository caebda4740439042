package ir.dordabex.customermanager

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

// Runs when the user confirms the save: records the confirmation, then saves.
internal class ConfirmSaveAction(
    private val confirmed: Ref.BooleanRef,
    private val activity: AddEditAppointmentActivity,
    private val vehicleId: Long,
    private val duration: Int,
    private val start: Long,
) : Lambda<Unit>(0),
    Function0<Unit> {
    override fun invoke() {
        // Set before saving so the shared flag stays true even if doSave throws.
        confirmed.element = true
        activity.doSave(vehicleId, duration, start)
    }
}
