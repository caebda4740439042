package ir.dordabex.customermanager

import androidx.room.Dao
import androidx.room.Query

@Dao
interface InsightsDao {
    @Query("SELECT id, name, phone FROM customers")
    suspend fun customers(): List<InsightCustomerRow>

    @Query("SELECT id, customerId, model FROM vehicles")
    suspend fun vehicles(): List<InsightVehicleRow>

    @Query("SELECT id, vehicleId, serviceDate, amountPaid, reminderSent, dueDate, dueMileageKm FROM service_records")
    suspend fun records(): List<InsightRecordRow>

    @Query("SELECT id, plate FROM vehicles")
    suspend fun vehiclePlates(): List<VehiclePlateRow>

    /**
     * Only intakes already converted into a service record, meaning a non-zero record id.
     */
    @Query("SELECT id, convertedServiceRecordId, laborCost, discountType, discountValue FROM intakes WHERE convertedServiceRecordId > 0")
    suspend fun convertedIntakes(): List<InsightIntakeRow>

    /**
     * Only prices of rows with countDelivered = 0 go into sumUndelivered. Intakes without parts
     * produce no row.
     */
    @Query("SELECT intakeId, COALESCE(SUM(price), 0) AS sumPrice, COALESCE(SUM(CASE WHEN countDelivered = 0 THEN price ELSE 0 END), 0) AS sumUndelivered FROM intake_parts GROUP BY intakeId")
    suspend fun partSums(): List<IntakeSumRow>

    /**
     * Row price 1500 with discountValue 10 adds 150 to sumDiscount.
     */
    @Query("SELECT intakeId, COALESCE(SUM(price), 0) AS sumPrice, SUM(price * discountValue / 100) AS sumDiscount FROM intake_operations GROUP BY intakeId")
    suspend fun operationSums(): List<IntakeSumRow>

    @Query("SELECT intakeId, COALESCE(SUM(price), 0) AS sumPrice, COALESCE(SUM(CASE WHEN countDelivered = 0 THEN price ELSE 0 END), 0) AS sumUndelivered FROM intake_extras GROUP BY intakeId")
    suspend fun extraSums(): List<IntakeSumRow>

    @Query("SELECT * FROM intake_operations")
    suspend fun operationRows(): List<OperationRow>

    /**
     * A null laborExpenseItems becomes '[]' so it reads as an empty list. Rows come oldest first.
     */
    @Query("SELECT id, intakeId, serviceDate, typeName, mileageKm, laborCost AS lineCost, COALESCE(laborExpenseItems, '[]') AS expenseItems FROM service_records ORDER BY serviceDate ASC")
    suspend fun diagRows(): List<DiagInfoRow>

    /**
     * Statuses with no intakes are missing from the result rather than counted as zero.
     */
    @Query("SELECT status, COUNT(*) AS cnt FROM intakes GROUP BY status")
    suspend fun intakeStatusCounts(): List<StatusCountRow>

    /**
     * An appointment starting exactly at now counts as upcoming.
     */
    @Query("SELECT COUNT(*) FROM appointments WHERE startAt >= :now")
    suspend fun upcomingAppointments(now: Long): Int

    @Query("SELECT * FROM service_records")
    suspend fun perfRecords(): List<PerfRecordRow>

    @Query("SELECT * FROM customers")
    suspend fun perfCustomers(): List<PerfCustomerRow>
}
