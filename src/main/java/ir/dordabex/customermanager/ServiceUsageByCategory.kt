/*
 * Holds how many times one category was used.
 */
package ir.dordabex.customermanager

data class ServiceUsageByCategory(
    val categoryId: String,
    val categoryName: String,
    val usageCount: Int
)
