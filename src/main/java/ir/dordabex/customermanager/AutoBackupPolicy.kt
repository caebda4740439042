/*
 * Names, recognises and dates the automatic backup JSON files, which come in an exit series and a
 * weekly series, and decides when a new weekly backup is due and which weekly files to keep. Each
 * name is a prefix followed by a yyyyMMdd_HHmmss stamp formatted in the US locale and then
 * ".json". effectiveTime reads that stamp back when a file has no usable modification time.
 */
package ir.dordabex.customermanager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AutoBackupPolicy {
    const val EXIT_PREFIX = "asa_auto_"
    const val WEEKLY_PREFIX = "asa_weekly_"
    private const val WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000
    const val KEEP_WEEKLY = 4
    private const val STAMP = "yyyyMMdd_HHmmss"

    fun exitName(now: Long): String = EXIT_PREFIX + SimpleDateFormat(STAMP, Locale.US).format(Date(now)) + ".json"
    fun weeklyName(now: Long): String = WEEKLY_PREFIX + SimpleDateFormat(STAMP, Locale.US).format(Date(now)) + ".json"

    fun isExit(name: String): Boolean = name.startsWith(EXIT_PREFIX) && name.endsWith(".json")
    fun isWeekly(name: String): Boolean = name.startsWith(WEEKLY_PREFIX) && name.endsWith(".json")

    /**
     * For "asa_weekly_D_T.json", timePart is T, the text after the last underscore, and datePart
     * is D, the text between the last two underscores. The strict parser returns 0 when either
     * part does not fit the pattern.
     */
    fun effectiveTime(name: String, lastModified: Long): Long {
        if (lastModified > 0L) return lastModified
        // Fall back to the timestamp embedded in the file name; 0 if it cannot be parsed.
        val timePart = name.substringAfterLast('_', "").removeSuffix(".json")
        val datePart = name.removeSuffix(".json").substringBeforeLast('_').substringAfterLast('_')
        return try {
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).apply { isLenient = false }
            sdf.parse("${datePart}_${timePart}")?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Due when there is no earlier weekly backup, its time is 0 or less, or at least 604,800,000
     * ms have passed.
     */
    fun isWeeklyDue(newestWeekly: Long?, now: Long): Boolean =
        newestWeekly == null || newestWeekly <= 0L || (now - newestWeekly) >= WEEK_MILLIS

    /**
     * Returns the names of the four newest files; a name that appears twice counts only once.
     */
    fun weeklyToKeep(files: List<Pair<String, Long>>): Set<String> =
        files.sortedByDescending { it.second }.take(KEEP_WEEKLY).map { it.first }.toSet()
}
