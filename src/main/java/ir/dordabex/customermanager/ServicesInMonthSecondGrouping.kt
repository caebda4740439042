/*
 * Groups strings by the string itself, so each distinct string forms one group.
 */
package ir.dordabex.customermanager

import kotlin.collections.Grouping

class ServicesInMonthSecondGrouping(private val source: Iterable<String>) : Grouping<String, String> {
	override fun sourceIterator(): Iterator<String> = source.iterator()
	override fun keyOf(element: String): String = element
}
