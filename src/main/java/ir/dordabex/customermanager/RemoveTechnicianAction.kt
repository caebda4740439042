package ir.dordabex.customermanager

/** Removes [name] from the technician list and notifies [onListChanged]. */
class RemoveTechnicianAction(
    private val activity: RepairCenterActivity,
    private val name: String,
    private val onListChanged: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        PartsCatalog.removeTechnician(activity, name)
        // Called after removal so the listener sees the updated technician list.
        onListChanged()
    }
}
