/*
 * Dismiss callback for the link question: does nothing once a choice is recorded, otherwise
 * reports failure through the form's gate.
 */
package ir.dordabex.customermanager

import kotlin.jvm.internal.Ref

internal class AddEditIntakeActivityAskLinkDismissed(
    private val decided: Ref.BooleanRef,
    private val activity: AddEditIntakeActivity,
) : () -> Unit {
    override fun invoke() {
        // The pick handler sets this flag on a recognised choice.
        if (decided.element) return
        activity.form.gate.fail()
    }
}
