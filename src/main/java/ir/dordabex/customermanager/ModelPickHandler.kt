package ir.dordabex.customermanager

import android.view.View

/** Model picked: set the model, reload the model options, refresh the model button, and show the custom-model field for the "سایر" model. */
internal class ModelPickHandler(private val activity: AddEditVehicleActivity) : (String) -> Unit {
    override fun invoke(picked: String) {
        activity.selectedModel = picked
        activity.modelOptions = VehicleOptionsPrefs.getAllModels(activity)
        activity.updateModelButton()
        // Exact match on "سایر" only; any other model, even a blank pick, hides the custom-model
        // field.
        activity.binding.layoutCustomModel.visibility = if (picked == "سایر") View.VISIBLE else View.GONE
    }
}
