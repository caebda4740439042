/*
 * Sorts vehicle-day entries newest first by comparing b's time with a's, so larger times come
 * earlier.
 */
package ir.dordabex.customermanager

class FindVehicleTimeDescending<T> : Comparator<AiQueryData.VehicleDay> {
    override fun compare(a: AiQueryData.VehicleDay?, b: AiQueryData.VehicleDay?): Int {
        return compareValues((b as AiQueryData.VehicleDay).time, (a as AiQueryData.VehicleDay).time)
    }
}
