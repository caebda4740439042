/*
 * Describes one checklist row of an intake, stored in repair_quality_checks with a title, a
 * checked flag and a note. The cascading foreign key deletes rows along with their Intake, and the
 * unique syncId index rejects two rows sharing a UUID.
 */
package ir.dordabex.customermanager

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "repair_quality_checks",
    foreignKeys = [ForeignKey(entity = Intake::class, parentColumns = ["id"], childColumns = ["intakeId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("intakeId"), Index("syncId", unique = true)]
)
data class RepairQualityCheck(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val intakeId: Long,
    val title: String,
    val isChecked: Boolean = false,
    // یک یادداشت اختیاری برای هر آیتم چک (مثلاً «فشار چپ ۲.۴»)
    val note: String = "",
    @ColumnInfo(defaultValue = "")
    val syncId: String = UUID.randomUUID().toString()
) {
    companion object {
        /**
         * These are plain titles; a row built from one starts unchecked with an empty note through
         * the constructor defaults.
         */
        val defaultItems = listOf(
            "تست رانندگی",
            "بررسی فرمان",
            "بررسی نشتی",
            "بررسی چراغ خطا",
            "بررسی ترمز",
            "تمیزکاری خودرو"
        )
    }
}
