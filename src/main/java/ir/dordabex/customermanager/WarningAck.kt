package ir.dordabex.customermanager

import java.util.UUID

/**
 * ثبت تأیید هشدار توسط مشتری.
 */
data class WarningAck(
    val id: Long = 0,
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
