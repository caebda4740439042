package ir.dordabex.customermanager

/**
 * Helpers for putting a vehicle's model on screen.
 */
object VehicleLabels {

    /**
     * The trimmed model text. A null model is treated like an empty string.
     */
    fun of(model: String?): String = (model ?: "").trim()

    /** [of], or [fallback] when the trimmed model is empty. */
    fun ofOr(model: String?, fallback: String): String = of(model).ifEmpty { fallback }
}
