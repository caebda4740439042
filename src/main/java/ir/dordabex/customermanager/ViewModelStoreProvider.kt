/*
 * Returns the activity's current ViewModelStore on each call, so the lookup waits until the
 * function is invoked.
 */
package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
