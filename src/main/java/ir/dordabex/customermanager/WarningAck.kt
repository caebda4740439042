/*
 * Room entity recording a customer's acknowledgement of a service warning, with the time and the
 * SMS status. Rows are indexed by customer and intake. syncId is unique and defaults to a fresh
 * random UUID for each new instance.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * ثبت تأیید هشدار توسط مشتری.
 */
@Entity(
    tableName = "warning_acks",
    indices = [Index("customerId"), Index("intakeId"), Index(value = ["syncId"], unique = true)]
)
data class WarningAck(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val vehicleId: Long,
    val intakeId: Long,
    val serviceName: String,
    val warningTitle: String,
    val warningText: String,
    val phone: String,
    val acknowledgedAt: Long,
    val smsSent: Boolean = false,
    val smsSentAt: Long = 0,
    // کلید یکتای رکورد
    val syncId: String = UUID.randomUUID().toString()
)
