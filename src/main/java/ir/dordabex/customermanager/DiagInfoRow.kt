/*
 * Holds one vehicle's diagnostic fields and its status, all as plain strings.
 */
package ir.dordabex.customermanager

data class DiagInfoRow(
    val commonName: String,
    val diagCode: String,
    val diagName: String,
    val diagDevice: String,
    val status: String
)
