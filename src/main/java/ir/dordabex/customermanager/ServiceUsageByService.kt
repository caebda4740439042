/*
 * Holds how many times one service was used.
 */
package ir.dordabex.customermanager

data class ServiceUsageByService(
    val serviceId: String,
    val serviceName: String,
    val usageCount: Int
)
