/*
 * Room entity holding one extra cost row for a repair intake. The foreign key to Intake cascades
 * on delete, so the costs go when their intake is removed. intakeId is indexed for per-intake
 * lookups, and syncId gets a random UUID by default and must be unique across the table.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

// A single non-part cost on a repair intake.
@Entity(
    tableName = "repair_extra_costs",
    foreignKeys = [ForeignKey(entity = Intake::class, parentColumns = ["id"], childColumns = ["intakeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("intakeId"), Index(value = ["syncId"], unique = true)]
)
data class RepairExtraCost(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val intakeId: Long,
    val title: String,
    val amount: Long = 0L,
    val note: String = "",
    val createdAt: Long,
    val syncId: String = UUID.randomUUID().toString(),
) {
    /**
     * Preset title list, kept on the companion so it is built once and shared by every caller.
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
