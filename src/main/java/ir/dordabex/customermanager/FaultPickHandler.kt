/*
 * Hands a fault picker's result to the activity: stored labels and ids, then refreshed text.
 */
package ir.dordabex.customermanager

internal class FaultPickHandler(private val activity: AddEditServiceActivity) :
    (List<String>, Set<String>) -> Unit {
    override fun invoke(picked: List<String>, pickedIds: Set<String>) {
        activity.selectedFaults = picked
        activity.selectedServiceIds = pickedIds
        activity.updateFaultsText()
    }
}
