package ir.dordabex.customermanager

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The status default must equal a DiagRecordStatus name. Each constructor call without syncId
 * draws a new random UUID, while copy() keeps the existing syncId, createdAt and updatedAt.
 */
@Entity(
    tableName = "diag_vehicles",
    indices = [Index("commonName"), Index("diagCode"), Index(value = ["syncId"], unique = true)]
)
data class DiagVehicle(
        @PrimaryKey(autoGenerate = true) val id: Long = 0,
        val brand: String = "",
        val commonName: String,
        val model: String = "",
        val diagName: String = "",
        val diagCode: String,
        val diagDevice: String = "",
        val description: String = "",
        val sourceRef: String = "",
        val status: String = "PENDING", // UNVERIFIED, PENDING, VERIFIED, REJECTED
        val createdAt: Long = System.currentTimeMillis(),
        val updatedAt: Long = System.currentTimeMillis(),
        // فیلدهای هم‌گام‌سازی با سرور
        val serverId: String = "", // آیدی در سرور
        val confirmCount: Int = 0, // تعداد تأییدها
        val submittedBy: String = "", // نام کاربر ارسال‌کننده
        val syncedAt: Long = 0, // زمان ارسال به سرور
        val syncId: String = UUID.randomUUID().toString(), // کلید هم‌گام‌سازی بر پایه UUID
)
