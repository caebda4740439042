/*
 * Adds a tie-break to a comparator over string-long-long triples: when the previous result is
 * zero, the larger second value comes first.
 */
package ir.dordabex.customermanager

class TopCustomersThenBySecondDescending<T>(private val previous: Comparator<Triple<String, Long, Long>>) :
    Comparator<Triple<String, Long, Long>> {
    override fun compare(a: Triple<String, Long, Long>?, b: Triple<String, Long, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (b as Triple).second as Comparable<*>?, (a as Triple).second as Comparable<*>?)
    }
}
