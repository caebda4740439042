/*
 * Uses the wrapped comparator first and breaks its ties by entry key in ascending order.
 */
package ir.dordabex.customermanager

import kotlin.Comparator

class ServicesInMonthThenByComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val primary = thenBy.compare(a, b)
		if (primary != 0) return primary
		// Elements must be Map.Entry with Comparable or null keys, or these casts throw.
		val ak = (a as Map.Entry<*, *>).key as Comparable<*>?
		val bk = (b as Map.Entry<*, *>).key as Comparable<*>?
		return compareValues(ak, bk)
	}
}
