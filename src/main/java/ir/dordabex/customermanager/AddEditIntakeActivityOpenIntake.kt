/*
 * Replaces this screen with another intake screen for an existing intake.
 */
package ir.dordabex.customermanager

import android.content.Intent

internal class AddEditIntakeActivityOpenIntake(
    private val activity: AddEditIntakeActivity,
    private val open: Intake?,
) : () -> Unit {
    override fun invoke() {
        // پذیرشِ باز را باز می‌کند و این صفحه را می‌بندد.
        val intake = checkNotNull(open)
        // The new screen gets the intake id and customer id as extras.
        activity.startActivity(
            Intent(activity, AddEditIntakeActivity::class.java)
                .putExtra("intake_id", intake.id)
                .putExtra("customer_id", intake.customerId),
        )
        activity.finish()
    }
}
