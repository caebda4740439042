package ir.dordabex.customermanager

// Generic `() -> Boolean` that always returns true; used by the
// technician manager dialog.
object AlwaysTrue : () -> Boolean {
    /**
     * No side effects; the result is always true.
     */
    override fun invoke(): Boolean = true
}
