/*
 * A Boolean callback that does nothing and always returns true.
 */
package ir.dordabex.customermanager

object GroupAccountShowMenu11 : () -> Boolean {
            override fun invoke(): Boolean =
                true
        }
