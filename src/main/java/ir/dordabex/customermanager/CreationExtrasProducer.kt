package ir.dordabex.customermanager

import androidx.activity.ComponentActivity

// Creation extras for viewModels; uses the supplied producer or falls
// back to the activity's default extras.
class CreationExtrasProducer(private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?, private val activity: ComponentActivity) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        // The activity defaults apply only when no producer was supplied at all.
        return (extrasProducer?.invoke()) ?: activity.defaultViewModelCreationExtras
    }
}
