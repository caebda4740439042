/*
 * Opens the details dialog for a picked operation, but only through the activity's warning check.
 */
package ir.dordabex.customermanager

class PickedOperationHandler(
    private val activity: RepairCenterActivity
) : (String) -> Unit {
    override fun invoke(picked: String) {
        activity.withWarningCheck(picked) {
            activity.operationDetailsDialog(picked, null)
        }
    }
}
