/*
 * Callback that finishes the intake activity when invoked.
 */
package ir.dordabex.customermanager

internal class AddEditIntakeActivityCloseAction(private val activity: AddEditIntakeActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
