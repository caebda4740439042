/*
 * Wraps a function as a LiveData Observer that passes each changed value to it, with equality and
 * hash taken from that function.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * آداپتور Observer برای یک تابع؛ برابری و hashCode بر اساس همان تابع است.
 */
internal class ReadyDeliveryActivitySamObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
        override fun getFunctionDelegate(): Function<*> = function

        /**
         * Any Observer that is also a FunctionAdapter counts as equal when its delegate equals
         * this one, which keeps equals consistent with hashCode.
         */
        override fun equals(other: Any?): Boolean =
            other is Observer<*> && other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()

        override fun hashCode(): Int = getFunctionDelegate().hashCode()

        override fun onChanged(value: Any?) {
            function(value)
        }
    }
