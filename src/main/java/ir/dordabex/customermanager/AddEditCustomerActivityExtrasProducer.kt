/*
 * Supplies the CreationExtras for a ViewModel lookup on a ComponentActivity, taking them from an
 * optional caller producer or from the activity itself.
 */
package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * تولیدکنندهٔ‌های پیش‌فرض ViewModelProvider.Factory، ViewModelStore و CreationExtras
 * برای یک ComponentActivity.
 */
class AddEditCustomerActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    /**
     * A non-null caller producer always wins; only when it is null are the activity's default
     * creation extras returned.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
