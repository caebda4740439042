/*
 * Groups strings by the string itself, so equal strings share one key.
 */
package ir.dordabex.customermanager

import kotlin.collections.Grouping

class SeasonalityGrouping(private val source: Iterable<String>) : Grouping<String, String> {
	override fun sourceIterator(): Iterator<String> = source.iterator()
	override fun keyOf(element: String): String = element
}
