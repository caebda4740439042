/*
 * Wraps a Kotlin function as a LiveData Observer and forwards each emitted value to it unchanged.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class AddEditIntakeActivityObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: Any?) {
        (function)(value)
    }

    /**
     * Two wrappers are equal when they hold the same function, so a new wrapper of that function
     * matches one already registered.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
