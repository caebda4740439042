/*
 * Supplies view model creation extras: it uses the result of the caller's producer when there is
 * one, and otherwise the activity's defaults.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val activity: androidx.activity.ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        // A missing producer and a producer that returns null both fall through to the defaults.
        if (extras != null) return extras
        return activity.defaultViewModelCreationExtras
    }
}
