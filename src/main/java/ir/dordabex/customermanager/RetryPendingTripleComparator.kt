/*
 * Sorts triples by their first element's SyncEngine.PUSH_ORDER position; elements not found get -1
 * and sort first.
 */
package ir.dordabex.customermanager

import kotlin.comparisons.compareValues

class RetryPendingTripleComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            SyncEngine.PUSH_ORDER.indexOf((a as Triple<*, *, *>).first),
            SyncEngine.PUSH_ORDER.indexOf((b as Triple<*, *, *>).first)
        )
    }
}
