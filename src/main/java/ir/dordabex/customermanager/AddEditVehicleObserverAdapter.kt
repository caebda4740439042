package ir.dordabex.customermanager

import androidx.lifecycle.Observer

/** Adapts a lambda to LiveData's Observer; adapters wrapping the same lambda are equal. */
internal class AddEditVehicleObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Equality follows the wrapped lambda, so removeObserver matches a freshly wrapped adapter;
     * hashCode must agree.
     */
    override fun equals(other: Any?): Boolean =
        other is AddEditVehicleObserverAdapter && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
