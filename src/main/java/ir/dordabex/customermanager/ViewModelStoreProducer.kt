/*
 * Returns the activity's own view model store whenever it is invoked.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: androidx.activity.ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
