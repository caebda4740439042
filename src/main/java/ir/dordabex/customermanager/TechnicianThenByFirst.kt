/*
 * Adds a tie-break to a comparator over triples holding a string, a string list and a long: equal
 * previous results fall back to ascending first string.
 */
package ir.dordabex.customermanager

class TechnicianThenByFirst<T>(private val previous: Comparator<Triple<String, List<String>, Long>>) :
    Comparator<Triple<String, List<String>, Long>> {
    override fun compare(a: Triple<String, List<String>, Long>?, b: Triple<String, List<String>, Long>?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as Triple).first as Comparable<*>?, (b as Triple).first as Comparable<*>?)
    }
}
