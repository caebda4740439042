/*
 * Sorts triples by their second value in descending order, since b's second element is compared
 * with a's.
 */
package ir.dordabex.customermanager

class InactiveSecondDescending<T> : Comparator<Triple<*, *, Long>> {
    override fun compare(a: Triple<*, *, Long>?, b: Triple<*, *, Long>?): Int {
        return compareValues((b as Triple)!!.second as Comparable<*>, (a as Triple)!!.second as Comparable<*>?)
    }
}
