/*
 * Sorts map entries by their integer value in descending order, largest first.
 */
package ir.dordabex.customermanager

import kotlin.Comparator

class SeasonalityComparator : Comparator<Map.Entry<String, Int>> {
	override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int = compareValues(b.value, a.value)
}
