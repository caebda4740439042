/*
 * Finishes the intake activity when invoked; holds no other state.
 */
package ir.dordabex.customermanager

internal class AddEditIntakeActivitySmsPermissionClose(private val activity: AddEditIntakeActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
