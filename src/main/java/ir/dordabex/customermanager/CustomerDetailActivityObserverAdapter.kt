/*
 * Adapts a plain function into a LiveData Observer, calling it with each changed value.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

internal class CustomerDetailActivityObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality follows the wrapped function, so two separate wrappers of one function count as the
     * same observer.
     */
    override fun equals(other: Any?) = other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate

    override fun hashCode() = functionDelegate.hashCode()

    override fun onChanged(value: Any?) = function(value)
}
