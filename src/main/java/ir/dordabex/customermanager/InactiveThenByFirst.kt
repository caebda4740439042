/*
 * Adds a tie-break to a comparator over string-long-long triples: on equal previous results,
 * triples order by their first string ascending.
 */
package ir.dordabex.customermanager

class InactiveThenByFirst<T>(private val previous: Comparator<Triple<String, Long, Long>>) :
    Comparator<Triple<String, Long, Long>> {
    override fun compare(a: Triple<String, Long, Long>?, b: Triple<String, Long, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as Triple).first as Comparable<*>?, (b as Triple).first as Comparable<*>?)
    }
}
