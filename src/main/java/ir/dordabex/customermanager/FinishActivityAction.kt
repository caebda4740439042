/*
 * Callback that closes the given appointment editing activity when invoked.
 */
package ir.dordabex.customermanager

internal class FinishActivityAction(
    private val activity: AddEditAppointmentActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
