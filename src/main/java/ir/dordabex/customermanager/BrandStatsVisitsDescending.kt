/*
 * Sorts brand lines by visit count, largest first, because b's visits are compared against a's
 * rather than the reverse.
 */
package ir.dordabex.customermanager

class BrandStatsVisitsDescending<T> : Comparator<AiFleetStats.BrandLine> {
    override fun compare(a: AiFleetStats.BrandLine?, b: AiFleetStats.BrandLine?): Int {
        return compareValues((b as AiFleetStats.BrandLine).visits, (a as AiFleetStats.BrandLine).visits)
    }
}
