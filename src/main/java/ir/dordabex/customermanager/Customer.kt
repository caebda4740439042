/*
 * Room entity for a customer, stored in the customers table. Only syncId is unique, so two
 * customers may share a name or phone. The optional text fields default to empty strings, never
 * null.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Unlike the custom-title entities, createdAt defaults to 0L and not to the current time, so it
 * stays 0 unless the caller passes one. The id defaults to 0, so Room generates it.
 */
@Entity(tableName = "customers", indices = [Index(value = ["syncId"], unique = true)])
data class Customer(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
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
