package ir.dordabex.customermanager

/**
 * Extracts a VIN from free text.
 */
object AiVin {
    private val VIN = Regex("")

    /** The first VIN match in [text] (uppercased), or null when there is none. */
    fun extractVin(text: String): String? = VIN.find(text)?.value?.uppercase()
}
