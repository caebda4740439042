/*
 * A plain row pairing a customer id with its referralSource text.
 */
package ir.dordabex.customermanager

data class PerfCustomerRow(
    val id: Long,
    val referralSource: String,
)
