/*
 * Supplies a Grouping over the given strings, keyed by PerformanceEngine.modelStatsNorm, so
 * strings that normalize alike share one group.
 */
package ir.dordabex.customermanager

import kotlin.collections.Grouping

class ModelStatsGrouping(private val source: Iterable<String>) : Grouping<String, String> {
	override fun sourceIterator(): Iterator<String> = source.iterator()
	override fun keyOf(element: String): String = PerformanceEngine.modelStatsNorm(element)
}
