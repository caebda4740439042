/*
 * Orders names by their count in the map, highest first; a name absent from counts is treated as
 * zero.
 */
package ir.dordabex.customermanager

class TopServicesCountDescending<T>(private val counts: HashMap<String, Int>) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        return compareValues(counts.get(b as String) ?: 0, counts.get(a as String) ?: 0)
    }
}
