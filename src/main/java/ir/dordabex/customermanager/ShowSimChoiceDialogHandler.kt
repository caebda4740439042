/*
 * Saves the SIM choice that matches the picked label, then refreshes the activity's SIM label.
 */
package ir.dordabex.customermanager

internal class ShowSimChoiceDialogHandler(
    private val labels: List<String>,
    private val activity: SettingsActivity,
    private val options: List<Pair<Int, String>>
) : Function1<String, Unit> {
    override fun invoke(picked: String) {
        val idx = labels.indexOf(picked)
        // A label that is not found gives -1 from indexOf and is ignored.
        if (idx >= 0) {
            SmsGateway.setSimChoice(activity, (options[idx]).first)
            activity.updateSmsSimLabel()
        }
    }
}
