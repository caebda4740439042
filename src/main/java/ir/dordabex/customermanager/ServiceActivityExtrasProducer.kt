package ir.dordabex.customermanager

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** `by viewModels { ... }` extras producer — honors the caller's override, else the activity's. */
class ServiceActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * A caller producer that returns null also falls back to the activity's default extras.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
