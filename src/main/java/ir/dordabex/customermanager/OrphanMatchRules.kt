package ir.dordabex.customermanager

import java.util.TimeZone

/**
 * موتور مچ داخلی برای رکوردهای تعمیر و ورودی‌های بازنشده.
 *
 *  تطبیق EXACT: تاریخ ورودی با تاریخ کارت رکورد (serviceDate) یا snapIntakeDate برابر است؛
 *  در غیر این صورت SAME_DAY: تاریخ ورودی با serviceDate در یک روز تقویمی است.
 *  ابهام (بیش از یک گزینه) → هرگز جفت خودکار نمی‌شود و در ambiguousRecordIds می‌آید.
 *  همه‌ی مقایسه‌های روزانه با روز تقویمی تهران انجام می‌شود.
 */
object OrphanMatchRules {

    data class Rec(
        val id: Long,
        val vehicleId: Long,
        val serviceDate: Long,
        val snapIntakeDate: Long,
    )

    data class Cand(
        val id: Long,
        val vehicleId: Long,
        val intakeDate: Long,
        val recordless: Boolean,
    )

    enum class Strength { EXACT, SAME_DAY }
    data class Pair(val recordId: Long, val intakeId: Long, val strength: Strength)

    data class Result(
        val pairs: List<Pair>,
        val ambiguousRecordIds: List<Long>,
        val trueOrphanIds: List<Long>,
        val recordlessIntakeIds: List<Long>,
    ) { val isEmpty: Boolean get() = pairs.isEmpty() && ambiguousRecordIds.isEmpty()
        && trueOrphanIds.isEmpty() && recordlessIntakeIds.isEmpty() }

    private val TEHRAN: TimeZone = TimeZone.getTimeZone("Asia/Tehran")
    /**
     * Day index in Tehran local time. getOffset(t) includes any daylight shift at t, and floorDiv
     * keeps days before 1970 from rounding toward zero. For example, t=0 gives an offset of
     * 12,600,000 ms, which is day 0.
     */
    fun tehranDay(t: Long): Long = Math.floorDiv(t + TEHRAN.getOffset(t), 86_400_000L)

    fun match(records: List<Rec>, cands: List<Cand>): Result {
        val pairs = mutableListOf<Pair>()
        val ambiguousRecordIds = linkedSetOf<Long>()
        val trueOrphanIds = mutableListOf<Long>()
        val ambiguousIntakeIds = linkedSetOf<Long>()

        for (rec in records) {
            val veh = cands.filter { it.vehicleId == rec.vehicleId }
            // EXACT: تاریخ ورودی برابر تاریخ کارت این رکورد یا snapIntakeDate
            val keys = setOf(rec.snapIntakeDate, rec.serviceDate).filter { it > 0L }
            // Dates of zero or less count as unset and never match.
            var matches = veh.filter { it.intakeDate > 0L && keys.contains(it.intakeDate) }
            val strength: Strength
            if (matches.isNotEmpty()) {
                strength = Strength.EXACT
            } else {
                strength = Strength.SAME_DAY
                // SAME_DAY looks only at serviceDate. Without it, a record with no EXACT match
                // becomes a true orphan.
                val recDay = if (rec.serviceDate > 0L) tehranDay(rec.serviceDate) else null
                matches = if (recDay == null) emptyList()
                          else veh.filter { it.intakeDate > 0L && tehranDay(it.intakeDate) == recDay }
            }
            when (matches.size) {
                0 -> trueOrphanIds.add(rec.id)
                1 -> pairs.add(Pair(rec.id, matches[0].id, strength))
                else -> { ambiguousRecordIds.add(rec.id); ambiguousIntakeIds.addAll(matches.map { it.id }) }
            }
        }

        // تعارض مقصدِ یکتا (چند رکورد → یک ورودی): فقط اگر دقیقاً یکی EXACT باشد جفت می‌شود؛
        // در غیر این صورت همه‌ی رکوردها مبهم می‌شوند
        val finalPairs = mutableListOf<Pair>()
        // When several records claim one intake, only a single EXACT claim keeps the pair. The
        // other records become ambiguous.
        for ((_, group) in pairs.groupBy { it.intakeId }) {
            if (group.size == 1) finalPairs.add(group[0])
            else {
                val exact = group.filter { it.strength == Strength.EXACT }
                if (exact.size == 1) {
                    finalPairs.add(exact[0])
                    // This compares by reference, so only the chosen pair object is left out.
                    group.filter { it !== exact[0] }.forEach { ambiguousRecordIds.add(it.recordId) }
                } else {
                    group.forEach { ambiguousRecordIds.add(it.recordId) }
                    // With no single EXACT claim, the intake is marked ambiguous so it is never
                    // listed as recordless.
                    ambiguousIntakeIds.add(group[0].intakeId)
                }
            }
        }

        val paired = finalPairs.map { it.intakeId }.toSet()
        // A recordless intake is reported only if it was neither paired nor ambiguous.
        val recordless = cands.filter { it.recordless && it.id !in paired && it.id !in ambiguousIntakeIds }
            .map { it.id }

        return Result(
            pairs = finalPairs.sortedBy { p -> records.map { it.id }.indexOf(p.recordId) },
            ambiguousRecordIds = records.map { it.id }.filter { it in ambiguousRecordIds },
            trueOrphanIds = trueOrphanIds,
            recordlessIntakeIds = recordless,
        )
    }
}
