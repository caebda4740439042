/*
 * Turns the label the user picked into a yes-or-no link decision, marking the shared flag as
 * decided before passing the answer on.
 */
package ir.dordabex.customermanager

import kotlin.jvm.internal.Ref

internal class AddEditIntakeActivityAskLinkPick(
    private val optionLink: String,
    private val decided: Ref.BooleanRef,
    private val onDecided: (Boolean) -> Unit,
    private val optionSeparate: String,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        // The link label maps to true and the separate label to false; any other label is ignored
        // and leaves the flag unset.
        when (picked) {
            optionLink -> { decided.element = true; onDecided(true) }
            optionSeparate -> { decided.element = true; onDecided(false) }
            else -> Unit
        }
    }
}
