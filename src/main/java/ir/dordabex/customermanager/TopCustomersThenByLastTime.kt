/*
 * On ties from the previous comparator, triples whose first string maps to a later time in
 * lastTimes come first; keys absent from the map count as 0L.
 */
package ir.dordabex.customermanager

class TopCustomersThenByLastTime<T>(
    private val previous: Comparator<Triple<String, Int, Long>>,
    private val lastTimes: Map<String, Long>
) : Comparator<Triple<String, Int, Long>> {
    override fun compare(a: Triple<String, Int, Long>?, b: Triple<String, Int, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            lastTimes.get((b as Triple).first) ?: 0L, lastTimes.get((a as Triple).first) ?: 0L)
    }
}
