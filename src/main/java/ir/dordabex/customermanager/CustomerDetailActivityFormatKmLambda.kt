/*
 * Turns a kilometre count into display text through MileageEstimates.formatKm.
 */
package ir.dordabex.customermanager

object CustomerDetailActivityFormatKmLambda : (Long) -> String {
    override fun invoke(km: Long) = MileageEstimates.formatKm(km)
}
