/*
 * Chains a tie-break onto an existing vehicle comparator: when the previous comparison returns
 * zero, vehicles fall back to ascending id order.
 */
package ir.dordabex.customermanager

class FindVehicleThenById<T>(private val previous: Comparator<AiQueryData.Vehicle>) :
    Comparator<AiQueryData.Vehicle> {
    override fun compare(a: AiQueryData.Vehicle?, b: AiQueryData.Vehicle?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as AiQueryData.Vehicle).id, (b as AiQueryData.Vehicle).id)
    }
}
