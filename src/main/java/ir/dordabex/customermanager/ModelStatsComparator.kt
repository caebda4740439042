/*
 * Orders model stats by visit count, highest first, because b's count is compared against a's.
 */
package ir.dordabex.customermanager

import kotlin.Comparator

class ModelStatsComparator : Comparator<PerformanceEngine.ModelStat> {
	override fun compare(a: PerformanceEngine.ModelStat, b: PerformanceEngine.ModelStat): Int = compareValues(b.visits, a.visits)
}
