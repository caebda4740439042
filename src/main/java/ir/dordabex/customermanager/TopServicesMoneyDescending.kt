/*
 * Orders names by their money total in the map, highest first; a name absent from money is treated
 * as 0.0.
 */
package ir.dordabex.customermanager

class TopServicesMoneyDescending<T>(private val money: HashMap<String, Double>) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        return compareValues(money.get(b as String) ?: 0.0, money.get(a as String) ?: 0.0)
    }
}
