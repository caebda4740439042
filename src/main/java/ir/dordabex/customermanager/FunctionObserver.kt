/*
 * Observer that forwards each value to a lambda; equality and hash follow that lambda, so two
 * wrappers of one function compare equal.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.Observer

class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = function(value)

    override fun equals(other: Any?): Boolean =
        other is FunctionObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
