/*
 * Falls back to natural string order whenever the previous comparator returns zero, so names with
 * equal scores still get a fixed order.
 */
package ir.dordabex.customermanager

class TopServicesThenByNameTie<T>(private val previous: Comparator<String>) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            a as String?, b as String?)
    }
}
