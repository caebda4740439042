package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * تولیدکنندهٔ‌های پیش‌فرض ViewModelProvider.Factory، ViewModelStore و CreationExtras
 * برای یک ComponentActivity.
 */
class AddEditCustomerActivityStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    /**
     * Returns the activity's own store, so ViewModels are scoped to this activity.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
