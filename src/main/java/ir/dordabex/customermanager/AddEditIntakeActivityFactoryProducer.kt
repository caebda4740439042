package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * تولیدکنندهٔ‌های پیش‌فرض ViewModelProvider.Factory، ViewModelStore و CreationExtras
 * برای یک ComponentActivity.
 */
class AddEditIntakeActivityFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    /**
     * Returns the activity's default factory, read on each call rather than stored at
     * construction.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
