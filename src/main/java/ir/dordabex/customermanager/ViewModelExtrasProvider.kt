/*
 * Yields CreationExtras for ViewModel creation, using the supplied producer when there is one and
 * otherwise the activity's defaults.
 */
package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // Only a null producer falls back; a producer's result is used as is.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
