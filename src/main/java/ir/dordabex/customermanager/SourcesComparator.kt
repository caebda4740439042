/*
 * Orders source stats by customer count in descending order, most customers first.
 */
package ir.dordabex.customermanager

import kotlin.Comparator

class SourcesComparator : Comparator<PerformanceEngine.SourceStat> {
	override fun compare(a: PerformanceEngine.SourceStat, b: PerformanceEngine.SourceStat): Int = compareValues(b.customers, a.customers)
}
