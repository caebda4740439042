/*
 * Adds a tie-break on the strings themselves when the previous comparator returns zero, so equally
 * scored names sort in natural string order.
 */
package ir.dordabex.customermanager

class TopServicesThenByName<T>(private val previous: Comparator<String>) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            a as String?, b as String?)
    }
}
