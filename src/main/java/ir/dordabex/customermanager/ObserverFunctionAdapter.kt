/*
 * Adapts a plain function into a LiveData Observer that forwards each value to it. Equality and
 * hashing go through the wrapped function, so two adapters around the same function count as the
 * same observer.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    
    override fun onChanged(value: Any?) {
        function(value)
    }
    
    /**
     * Any Observer that is also a FunctionAdapter with an equal delegate matches, not only
     * instances of this class.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && 
               other is FunctionAdapter && 
               getFunctionDelegate() == other.getFunctionDelegate()
    }
    
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
