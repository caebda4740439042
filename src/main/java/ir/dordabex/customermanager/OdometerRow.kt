package ir.dordabex.customermanager

import androidx.room.ColumnInfo

/**
 * یک ردیف کیلومتر خوانده‌شده برای یک خودرو.
 */
data class OdometerRow(
    @ColumnInfo(name = "vehicle_id") val vehicleId: Long,
    @ColumnInfo(name = "recorded_at") val time: Long,
    @ColumnInfo(name = "kilometers") val km: Long
)
