/*
 * Opens the activity's add-custom-operation dialog when invoked.
 */
package ir.dordabex.customermanager

class ShowOperationAddAction(
    private val activity: RepairCenterActivity
) : () -> Unit {
    override fun invoke() {
        activity.showAddCustomOperationDialog()
    }
}
