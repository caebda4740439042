package ir.dordabex.customermanager

/** Opens the part editor for [part]. */
class ShowPartDialogAction(
    private val activity: RepairCenterActivity,
    private val part: RepairPart,
) : () -> Unit {
    /**
     * Only delegates; the editor dialog itself is built by RepairCenterActivity.
     */
    override fun invoke() = activity.showPartDialog(part)
}
