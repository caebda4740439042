package ir.dordabex.customermanager

import java.util.UUID

// A single non-part cost on a repair intake.
data class RepairExtraCost(
    val id: Long = 0,
    val intakeId: Long,
    val title: String,
    val amount: Long = 0L,
    val note: String = "",
    val createdAt: Long,
    val syncId: String = UUID.randomUUID().toString(),
) {
    /**
     * Preset titles only; a title may be any text. Each new instance draws a random syncId, while
     * copy() keeps it.
     */
    companion object {
        // Common cost titles.
        val commonTitles = listOf(
            "تراشکاری",
            "جوشکاری",
            "حمل",
            "پیک",
            "روغن\u200cشویی",
            "آبکاری",
            "بالانس",
            "تست دستگاه",
            "سایر",
        )
    }
}
