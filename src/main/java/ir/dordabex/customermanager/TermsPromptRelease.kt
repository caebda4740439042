package ir.dordabex.customermanager

/**
 * آزادکردن گیت «terms» در UpdateManager پس از بسته شدن دیالوگ شرایط.
 */
object TermsPromptRelease : () -> Unit {
    override fun invoke() {
        // Every dismissal releases the same "terms" key.
        UpdateManager.promptGate.release("terms")
    }
}
