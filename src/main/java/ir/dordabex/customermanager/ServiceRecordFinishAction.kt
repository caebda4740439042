/*
 * Wraps the activity's finish call as a no-argument action for callbacks.
 */
package ir.dordabex.customermanager

/** Finishes the service-record screen. */
internal class ServiceRecordFinishAction(private val activity: AddEditServiceActivity) :
    () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
