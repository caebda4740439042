/*
 * Supplies the activity's default ViewModel factory on demand, reading it at each call rather than
 * at construction.
 */
package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
