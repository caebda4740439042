/*
 * Sorts string-int-long triples by their third value, largest first, because b's third element is
 * compared with a's.
 */
package ir.dordabex.customermanager

class TopCustomersThirdDescending<T> : Comparator<Triple<String, Int, Long>> {
    override fun compare(a: Triple<String, Int, Long>?, b: Triple<String, Int, Long>?): Int {
        return compareValues((b as Triple).third as Comparable<*>?, (a as Triple)!!.third as Comparable<*>?)
    }
}
