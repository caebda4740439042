/*
 * Orders fleet brand lines by a previous comparator and falls back to alphabetical order of brand
 * when that comparator reports a tie.
 */
package ir.dordabex.customermanager

class BrandStatsThenByBrand<T>(private val previous: Comparator<AiFleetStats.BrandLine>) :
    Comparator<AiFleetStats.BrandLine> {
    override fun compare(a: AiFleetStats.BrandLine?, b: AiFleetStats.BrandLine?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            (a as AiFleetStats.BrandLine).brand, (b as AiFleetStats.BrandLine).brand)
    }
}
