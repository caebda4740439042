package ir.dordabex.customermanager

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * آداپتور Observer که هر مقدار را به تابع داده‌شده می‌سپارد؛
 * برابری و hashCode بر پایهٔ همان تابع است.
 */
class ObserverAdapter(
    private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Adapters wrapping the same function compare equal, so observer lookup and removal match by
     * function.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate

    /**
     * Hashes the delegate to stay consistent with equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
