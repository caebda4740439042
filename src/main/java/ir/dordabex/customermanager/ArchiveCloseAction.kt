package ir.dordabex.customermanager

/** Finishes the activity from its archive section. */
internal class ArchiveCloseAction(private val activity: AddEditServiceActivity) : () -> Unit {
    /**
     * Closes the screen directly; nothing is saved or confirmed here.
     */
    override fun invoke() {
        activity.finish()
    }
}
