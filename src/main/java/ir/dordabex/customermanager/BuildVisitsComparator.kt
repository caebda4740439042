/*
 * Orders visits by their time field in ascending order, so earlier visits come first.
 */
package ir.dordabex.customermanager

import kotlin.Comparator

class BuildVisitsComparator : Comparator<PerformanceEngine.Visit> {
	override fun compare(a: PerformanceEngine.Visit, b: PerformanceEngine.Visit): Int = compareValues(a.time, b.time)
}
