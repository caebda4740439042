/*
 * Sorts triples by their second element, largest first, because the comparison puts b's value
 * before a's.
 */
package ir.dordabex.customermanager

class TopCustomersSecondDescending<T> : Comparator<Triple<*, *, Long>> {
    override fun compare(a: Triple<*, *, Long>?, b: Triple<*, *, Long>?): Int {
        return compareValues((b as Triple)!!.second as Comparable<*>, (a as Triple)!!.second as Comparable<*>?)
    }
}
