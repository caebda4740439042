package ir.dordabex.customermanager

/** Opens the cost editor for [cost]. */
class ShowCostDialogAction(
    private val activity: RepairCenterActivity,
    private val cost: RepairExtraCost,
) : () -> Unit {
    /**
     * Only delegates; the editor dialog itself is built by RepairCenterActivity.
     */
    override fun invoke() = activity.showCostDialog(cost)
}
