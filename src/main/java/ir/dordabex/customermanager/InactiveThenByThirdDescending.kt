/*
 * Adds a tie-break to a comparator over string-long-long triples: on equal previous results, the
 * larger third value comes first, since b is compared before a.
 */
package ir.dordabex.customermanager

class InactiveThenByThirdDescending<T>(private val previous: Comparator<Triple<String, Long, Long>>) :
    Comparator<Triple<String, Long, Long>> {
    override fun compare(a: Triple<String, Long, Long>?, b: Triple<String, Long, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as Triple).third as Comparable<*>?, (a as Triple).third as Comparable<*>?)
    }
}
