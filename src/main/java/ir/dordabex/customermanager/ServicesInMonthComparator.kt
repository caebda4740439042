/*
 * Sorts map entries by value, largest first; values are cast to Comparable and null values sort
 * last.
 */
package ir.dordabex.customermanager

import kotlin.Comparator

class ServicesInMonthComparator : Comparator<Map.Entry<*, *>> {
	override fun compare(a: Map.Entry<*, *>, b: Map.Entry<*, *>): Int {
		val va = (a.value as Comparable<*>?); val vb = (b.value as Comparable<*>?); return compareValues(vb, va)
	}
}
