/*
 * Adds a tie-break to a comparator over string-double-long triples: when the previous result is
 * zero, triples order by first string ascending.
 */
package ir.dordabex.customermanager

class TopCustomersThenByFirstTie<T>(private val previous: Comparator<Triple<String, Double, Long>>) :
    Comparator<Triple<String, Double, Long>> {
    override fun compare(a: Triple<String, Double, Long>?, b: Triple<String, Double, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as Triple).first as Comparable<*>?, (b as Triple).first as Comparable<*>?)
    }
}
