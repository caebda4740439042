/*
 * Turns a picked cost label into either the add-custom-cost dialog or the details dialog for that
 * cost.
 */
package ir.dordabex.customermanager

class CostPickHandler(
    private val activity: RepairCenterActivity
) : (String) -> Unit {
    override fun invoke(picked: String) {
        if (picked == "افزودن مورد جدید") {
            activity.showAddCustomExtraCostDialog()
        } else {
            activity.costDetailsDialog(picked, null)
        }
    }
}
