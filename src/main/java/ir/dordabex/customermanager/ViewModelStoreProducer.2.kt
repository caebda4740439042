package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

// Store producer for viewModels; returns the activity's view-model store.
class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // The store is owned by the activity, so view models outlive configuration changes.
        return activity.viewModelStore
    }
}
