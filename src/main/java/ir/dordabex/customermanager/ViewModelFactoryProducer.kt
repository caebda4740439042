/*
 * Supplies the activity's default view model factory, read again on each invocation.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(private val activity: androidx.activity.ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
