/*
 * Deletes the given service record through the activity's view model without finishing.
 */
package ir.dordabex.customermanager

internal class ServiceDeleteRecordAction(
    private val activity: AddEditServiceActivity,
    private val record: ServiceRecord
) : () -> Unit {
    override fun invoke() {
        activity.viewModel.deleteServiceRecord(record)
    }
}
