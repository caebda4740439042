/*
 * Sorts visits newest first by comparing b's time against a's, so larger time values come earlier
 * in the result.
 */
package ir.dordabex.customermanager

class FindCustomerTimeDescending<T> : Comparator<PerformanceEngine.Visit> {
    override fun compare(a: PerformanceEngine.Visit?, b: PerformanceEngine.Visit?): Int {
        return compareValues((b as PerformanceEngine.Visit).time, (a as PerformanceEngine.Visit).time)
    }
}
