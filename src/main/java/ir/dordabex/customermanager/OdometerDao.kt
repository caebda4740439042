package ir.dordabex.customermanager

import androidx.room.Dao
import androidx.room.Query

/** دسترسی فقط‌خواندنی به ردیف‌های کیلومتر. */
@Dao
interface OdometerDao {

    /** ردیف‌های کیلومتر خودروهایی را می‌خواند که شناسه‌شان در یکی از دو فهرست باشد. */
    @Query("SELECT vehicle_id, recorded_at, kilometers FROM odometer_readings WHERE vehicle_id IN (:idsA) OR vehicle_id IN (:idsB)")
    suspend fun readingsFor(idsA: List<Long>, idsB: List<Long>): List<OdometerRow>
}
