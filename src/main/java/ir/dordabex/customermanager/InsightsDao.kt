/*
 * Room queries that only read. Some return whole tables of customers, vehicles, plates and service
 * records. Others total parts, operation labour and extra costs per intake, each grouped by
 * intakeId so callers can match them to converted intakes by id. Each method suspends and returns
 * mapped rows or a count.
 */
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

    @Query("SELECT id, plateNumber FROM vehicles")
    suspend fun vehiclePlates(): List<VehiclePlateRow>

    /**
     * Keeps only intakes whose convertedServiceRecordId is above zero, so rows holding 0 or a
     * negative value are left out.
     */
    @Query("SELECT id, convertedServiceRecordId, laborCost, discountType, discountValue FROM intakes WHERE convertedServiceRecordId > 0")
    suspend fun convertedIntakes(): List<InsightIntakeRow>

    /**
     * Each part line is unit price × quantity cut toward zero, as in
     * [InvoiceCalculator.partLineTotal]. Intakes without parts produce no row.
     */
    @Query("SELECT intakeId, COALESCE(SUM(CAST(unitPrice * quantity AS INTEGER)), 0) AS total FROM repair_parts GROUP BY intakeId")
    suspend fun partSums(): List<IntakeSumRow>

    /**
     * Sum of the operations' labour cost per intake.
     */
    @Query("SELECT intakeId, COALESCE(SUM(laborCost), 0) AS total FROM repair_operations GROUP BY intakeId")
    suspend fun operationSums(): List<IntakeSumRow>

    /**
     * As with the other sums, an intake with no extra costs yields no row rather than a zero
     * total.
     */
    @Query("SELECT intakeId, COALESCE(SUM(amount), 0) AS total FROM repair_extra_costs GROUP BY intakeId")
    suspend fun extraSums(): List<IntakeSumRow>

    @Query("SELECT * FROM repair_operations")
    suspend fun operationRows(): List<OperationRow>

    /**
     * The diagnostic bank, sorted like its screen: by brand, then common name.
     */
    @Query("SELECT commonName, diagCode, diagName, diagDevice, status FROM diag_vehicles ORDER BY brand ASC, commonName ASC")
    suspend fun diagRows(): List<DiagInfoRow>

    /**
     * One row per distinct status. A status that no intake has does not appear.
     */
    @Query("SELECT status, COUNT(*) AS cnt FROM intakes GROUP BY status")
    suspend fun intakeStatusCounts(): List<StatusCountRow>

    /**
     * Uses >=, so an appointment set exactly at now counts as upcoming.
     */
    @Query("SELECT COUNT(*) FROM appointments WHERE appointmentTime >= :now")
    suspend fun upcomingAppointments(now: Long): Int

    @Query("SELECT * FROM service_records")
    suspend fun perfRecords(): List<PerfRecordRow>

    @Query("SELECT * FROM customers")
    suspend fun perfCustomers(): List<PerfCustomerRow>
}
