package ir.dordabex.customermanager

import java.util.UUID

/**
 * Unlike the cost types, createdAt stays 0 unless given; optional fields default to empty strings,
 * not null.
 */
data class Customer(
    val id: Long = 0,
    val name: String,
    val phone: String,
    val gender: String = "",
    val secondaryPhone: String = "",   // شماره دوم (اختیاری)
    val addressProvince: String = "",
    val addressCity: String = "",
    val addressDetail: String = "",    // آدرس دقیق (خیابان، کوچه، پلاک)
    val referralSource: String = "",           // نحوه آشنایی
    val note: String = "",
    val createdAt: Long = 0L,
    val syncId: String = UUID.randomUUID().toString()
)
