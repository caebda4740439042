package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface AppointmentDao {

    @Insert
    suspend fun insert(appointment: Appointment): Long

    @Insert
    suspend fun insertAll(appointments: List<Appointment>)

    @Update
    suspend fun update(appointment: Appointment)

    @Delete
    suspend fun delete(appointment: Appointment)

    /**
     * نوبت‌های «فعال» (فقط ثبت‌شده) که بازه‌ی آن‌ها با [newStart,newEnd)
     * هم‌پوشانی دارد و غیر از نوبت [excludeId] هستند — برای تشخیص تداخل.
     * نوبت‌های با وضعیت دیگر تداخل‌ساز نیستند.
     */
    @Query("""
        SELECT * FROM appointments
        WHERE id != :excludeId
          AND status = 'REGISTERED'
          AND appointmentTime < :newEnd
          AND (appointmentTime + (CASE WHEN durationMinutes > 0 THEN durationMinutes ELSE 30 END) * 60000) > :newStart
        ORDER BY appointmentTime ASC
    """)
    /**
     * Two ranges overlap when the existing start is before newEnd and its end is after newStart,
     * so ranges that only touch don't conflict. A durationMinutes of zero or less counts as 30
     * minutes: a 10:00 booking with duration 0 ends at 10:30, and a new 10:30–11:00 slot passes.
     * Pass the edited appointment's id as excludeId so it doesn't clash with itself.
     */
    suspend fun findConflicts(newStart: Long, newEnd: Long, excludeId: Long = 0L): List<Appointment>

    /** نوبت‌های «فعال» در بازه (فقط ثبت‌شده). */
    @Query("SELECT * FROM appointments WHERE appointmentTime >= :start AND appointmentTime < :end AND status = 'REGISTERED' ORDER BY appointmentTime ASC")
    fun getActiveForDay(start: Long, end: Long): LiveData<List<Appointment>>

    /** زمان‌های نوبت‌های فعال در بازه — برای نوار روزها. */
    @Query("SELECT appointmentTime FROM appointments WHERE appointmentTime >= :start AND appointmentTime < :end AND status = 'REGISTERED' ORDER BY appointmentTime ASC")
    fun observeActiveTimesBetween(start: Long, end: Long): LiveData<List<Long>>

    /**
     * Bounds are half-open like the other range queries: start is included and end is excluded.
     */
    @Query("SELECT COUNT(*) FROM appointments WHERE appointmentTime >= :start AND appointmentTime < :end AND status = 'REGISTERED'")
    suspend fun countActiveBetween(start: Long, end: Long): Int

    /**
     * فقط آخرین نوبت فعالِ هر مشتری از [fromTime] به بعد:
     * از هر مشتری فقط آخرین وقت نوبتی باقی می‌ماند که هنوز برای آمدن است.
     */
    @Query("""
        SELECT a.* FROM appointments a
        WHERE a.appointmentTime >= :fromTime AND a.status = 'REGISTERED'
          AND a.appointmentTime = (
              SELECT MAX(b.appointmentTime) FROM appointments b
              WHERE b.customerId = a.customerId AND b.status = 'REGISTERED' AND b.appointmentTime >= :fromTime
          )
        ORDER BY a.appointmentTime ASC
    """)
    /**
     * If a customer has two booked appointments at the same latest time, both rows are returned.
     */
    fun getLatestActivePerCustomer(fromTime: Long): LiveData<List<Appointment>>

    @Query("SELECT * FROM appointments WHERE appointmentTime >= :start AND appointmentTime < :end ORDER BY appointmentTime ASC")
    fun getForDay(start: Long, end: Long): LiveData<List<Appointment>>

    /**
     * Unlike the active queries, this one and getPast ignore status.
     */
    @Query("SELECT * FROM appointments WHERE appointmentTime >= :afterEnd ORDER BY appointmentTime ASC")
    fun getUpcoming(afterEnd: Long): LiveData<List<Appointment>>

    @Query("SELECT * FROM appointments WHERE appointmentTime < :beforeStart ORDER BY appointmentTime DESC")
    fun getPast(beforeStart: Long): LiveData<List<Appointment>>

    @Query("SELECT * FROM appointments WHERE customerId = :customerId ORDER BY appointmentTime DESC")
    fun getForCustomer(customerId: Long): LiveData<List<Appointment>>

    /** نوبت باز (ثبت‌شده) همین خودرو در همین روز. */
    @Query("""
        SELECT * FROM appointments
        WHERE vehicleId = :vehicleId
          AND appointmentTime >= :dayStart AND appointmentTime < :dayEnd
          AND status = 'REGISTERED'
        ORDER BY appointmentTime ASC LIMIT 1
    """)
    /**
     * LIMIT 1 with ascending time returns the earliest open appointment of that day.
     */
    suspend fun findOpenForVehicleOnDay(vehicleId: Long, dayStart: Long, dayEnd: Long): Appointment?

    @Query("SELECT * FROM appointments WHERE id = :id")
    suspend fun getById(id: Long): Appointment?

    @Query("UPDATE appointments SET dayBeforeReminderSent = 1 WHERE id = :id")
    suspend fun markDayBeforeReminderSent(id: Long)

    /**
     * The morning reminder sets morningReminderSent, while the day-before reminder sets
     * dayBeforeReminderSent.
     */
    @Query("UPDATE appointments SET morningReminderSent = 1 WHERE id = :id")
    suspend fun markMorningReminderSent(id: Long)

    @Query("DELETE FROM appointments")
    suspend fun deleteAll()
}
