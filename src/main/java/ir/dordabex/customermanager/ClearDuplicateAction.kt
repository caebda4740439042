/*
 * Callback that forgets the duplicate dialog and clears the form's duplicate state.
 */
package ir.dordabex.customermanager

class ClearDuplicateAction(private val activity: AddEditCustomerActivity) : () -> Unit {
    override fun invoke() {
        activity.duplicateDialog = null
        activity.form.clearDuplicate()
    }
}
