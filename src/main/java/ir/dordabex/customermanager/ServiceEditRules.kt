package ir.dordabex.customermanager

/**
 * قفل‌های خدمات:
 * - serviceHistorySnapshotJson غیرخالی ⇒ فقط خواندنی
 * - پذیرش مرتبط ⇒ فقط خواندنی
 */
object ServiceEditRules {
    /**
     * A whitespace-only snapshot counts as none; any linked intake locks.
     */
    fun canEditServices(snapshotJson: String, hasLinkedIntake: Boolean): Boolean =
        snapshotJson.isBlank() && !hasLinkedIntake
}
