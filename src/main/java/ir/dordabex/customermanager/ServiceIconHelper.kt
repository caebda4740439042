/*
 * Picks a drawable for a service type by matching substrings in the trimmed text, in a fixed order
 * where the first match wins, with a generic icon as the fallback.
 */
package ir.dordabex.customermanager

/** Maps a free-text service type string to a drawable icon. */
object ServiceIconHelper {
    fun iconFor(serviceType: String): Int {
        val t = serviceType.trim()
        return when {
            t.contains("گوی") -> R.drawable.ic_service_ball
            t.contains("کمک") -> R.drawable.ic_service_shock
            t.contains("فرمان") || t.contains("EPS") -> R.drawable.ic_service_steering
            t.contains("هیدرولیک") -> R.drawable.ic_service_hydraulic
            else -> R.drawable.ic_service_generic
        }
    }
}
