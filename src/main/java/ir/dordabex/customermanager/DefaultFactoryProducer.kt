package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Default factory producer for viewModels; returns the activity's
// default view-model factory.
class DefaultFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Read on every call rather than cached here.
        return activity.defaultViewModelProviderFactory
    }
}
