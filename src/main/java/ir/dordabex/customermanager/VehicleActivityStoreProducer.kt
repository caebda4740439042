package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** `by viewModels { ... }` store producer — delegates to the owning activity's store. */
class VehicleActivityStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    /**
     * Scopes the ViewModel to the activity's store, so it outlives configuration changes.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
