package ir.dordabex.customermanager

/** Opens the operation editor for [op]. */
class ShowOperationDialogAction(
    private val activity: RepairCenterActivity,
    private val op: RepairOperation,
) : () -> Unit {
    /**
     * Only delegates; the editor dialog itself is built by RepairCenterActivity.
     */
    override fun invoke() = activity.showOperationDialog(op)
}
