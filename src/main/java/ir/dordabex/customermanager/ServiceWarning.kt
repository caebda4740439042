package ir.dordabex.customermanager

/**
 * Only serviceName is required, and warnings start enabled. Equality compares all four fields.
 */
data class ServiceWarning(
    val serviceName: String,
    val title: String = "",
    val body: String = "",
    val enabled: Boolean = true
)
