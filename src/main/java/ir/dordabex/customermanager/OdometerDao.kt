package ir.dordabex.customermanager

import androidx.room.Dao
import androidx.room.Query

/** دسترسی فقط‌خواندنی به ردیف‌های کیلومتر. */
@Dao
interface OdometerDao {

    /**
     * ردیف‌های کیلومتر: کیلومترِ سوابق خدمت خودروهای [idsA] و کیلومترِ پذیرش‌های خودروهای [idsB]؛
     * ردیف‌های بدون کیلومتر (۰) نمی‌آیند.
     */
    @Query("""
        SELECT vehicleId AS vehicle_id, serviceDate AS recorded_at, serviceOdometerKm AS kilometers
        FROM service_records WHERE vehicleId IN (:idsA) AND serviceOdometerKm > 0
        UNION ALL
        SELECT vehicleId AS vehicle_id, intakeDate AS recorded_at, currentMileage AS kilometers
        FROM intakes WHERE vehicleId IN (:idsB) AND currentMileage > 0
    """)
    suspend fun readingsFor(idsA: List<Long>, idsB: List<Long>): List<OdometerRow>
}
