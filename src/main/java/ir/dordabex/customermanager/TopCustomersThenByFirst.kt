/*
 * Adds a tie-break to a comparator over string-int-long triples: when the previous result is zero,
 * triples order by first string ascending.
 */
package ir.dordabex.customermanager

class TopCustomersThenByFirst<T>(private val previous: Comparator<Triple<String, Int, Long>>) :
    Comparator<Triple<String, Int, Long>> {
    override fun compare(a: Triple<String, Int, Long>?, b: Triple<String, Int, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as Triple).first as Comparable<*>?, (b as Triple).first as Comparable<*>?)
    }
}
