package ir.dordabex.customermanager

/**
 * Pure, Android-free rules for service warnings. Name matching reuses
 * [AiFleetStats.normalize], then turns ZWNJ into spaces and collapses
 * whitespace.
 */
object WarningLogic {

    /**
     * ZWNJ becomes a space so half-spaced and spaced spellings of a name compare equal.
     */
    fun normalizeName(name: String): String =
        AiFleetStats.normalize(name).replace('\u200C', ' ').replace(Regex("\\s+"), " ").trim()

    /** The enabled warning with a body configured for this exact operation title, if any. */
    fun find(operationTitle: String, warnings: List<ServiceWarning>): ServiceWarning? {
        val key = normalizeName(operationTitle)
        // Without this, a blank title would match a warning whose name normalizes to empty.
        if (key.isEmpty()) return null
        // If several warnings normalize to the same key, list order decides which one wins.
        return warnings.firstOrNull {
            it.enabled && it.body.isNotBlank() && normalizeName(it.serviceName) == key
        }
    }

    /**
     * The warning to prompt for, or null when no prompt is needed: either no
     * warning matches, or an acceptance for the same service name already
     * exists among [existingAcks].
     */
    fun needsPrompt(
        operationTitle: String,
        warnings: List<ServiceWarning>,
        existingAcks: List<WarningAck>
    ): ServiceWarning? {
        val warning = find(operationTitle, warnings) ?: return null
        val key = normalizeName(warning.serviceName)
        // Acceptances are matched by service name, not title or body, so a reworded warning is not
        // prompted again.
        if (existingAcks.any { normalizeName(it.serviceName) == key }) return null
        return warning
    }

    /** Compose the SMS body: optional "workshop — title" head line, then the body. */
    fun smsText(workshopName: String, title: String, body: String): String {
        // For example, workshop "" with title "T" gives "T\nbody"; if both are blank, only the
        // body is returned.
        val head = listOf(workshopName.trim(), title.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" — ")
        val b = body.trim()
        return if (head.isEmpty()) b else "$head\n$b"
    }

    /** A warning must have body text to be saved. Returns an error message or null. */
    fun validate(body: String): String? =
        if (body.isBlank()) "متن هشدار را بنویسید" else null

    /** Build the acceptance snapshot from the warning and SMS context. Pure. */
    fun buildAck(
        warning: ServiceWarning,
        customerId: Long,
        vehicleId: Long,
        intakeId: Long,
        phone: String,
        nowMillis: Long
    ): WarningAck = WarningAck(
        customerId = customerId, vehicleId = vehicleId, intakeId = intakeId,
        serviceName = warning.serviceName,
        warningTitle = warning.title.ifBlank { warning.serviceName },
        warningText = warning.body,
        phone = phone,
        acknowledgedAt = nowMillis
    )
}
