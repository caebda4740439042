package ir.dordabex.customermanager

/**
 * منطق خالصِ «فهرست سفارش‌های تأییدشده و مسیر لمس»، بدون وابستگی به Android.
 */
object OrderStatusRules {

    /** وضعیت‌های نوبتی که فعال محسوب نمی‌شوند (لغو/تبدیل‌شده/انجام‌شده/عدم حضور). */
    private val INACTIVE_APPOINTMENT = setOf("CANCELED", "CONVERTED", "DONE", "NO_SHOW")

    /** simple model pass-in. */
    data class IntakeInfo(val id: Long, val vehicleId: Long, val status: String, val dateMillis: Long)

    /** simple model pass-in. */
    data class AppointmentInfo(val id: Long, val vehicleId: Long, val status: String, val timeMillis: Long)

    /** ردیف نهایی ادغام‌شده برای فهرست. */
    data class Row(
        val isAppointment: Boolean,
        val refId: Long,
        val vehicleId: Long,
        val status: String,
        val dateMillis: Long,
    ) {
        /** مقصد ناوبری ‑ تصمیمش همون هسته‌ی تصمیمی و خالصه‌ست. */
        val destination: OrderDestination
            get() = destinationFor(isAppointment, if (isAppointment) null else status)
    }

    // ------------------------------------------------------------------
    // هسته‌ی تصمیمی «مسیر لمس» — خالص، بدون Android
    // ------------------------------------------------------------------

    /**
     * مقصد ناوبری بر اساس نوع ردیف (نوبت یا پذیرش) و وضعیت پذیرش.
     */
    fun destinationFor(isAppointment: Boolean, intakeStatus: String?): OrderDestination = when {
        // Appointments are checked first, so their status never matters. Row passes null for them.
        isAppointment -> OrderDestination.EDIT_APPOINTMENT
        intakeStatus == "IN_PROGRESS" -> OrderDestination.REPAIR_CENTER
        intakeStatus == "READY" -> OrderDestination.READY_DELIVERY
        // Any other status, including an unknown or misspelled one, falls through to EDIT_INTAKE.
        intakeStatus == "DELIVERED" -> OrderDestination.HISTORY_DETAIL
        else -> OrderDestination.EDIT_INTAKE
    }

    /**
     * پذیرش‌های تحویل‌نشده (جدیدترین اول) و سپس نوبت‌های فعال از امروز به بعد (زودترین اول)؛
     * نوبت خودرویی که پذیرش فعال دارد حذف می‌شود.
     */
    fun rows(
        intakes: List<IntakeInfo>,
        appointments: List<AppointmentInfo>,
        startOfToday: Long,
    ): List<Row> {
        val activeIntakes = intakes.filter { it.status != "DELIVERED" }
        // Only intakes that are not yet delivered hide appointments. A vehicle with only a
        // DELIVERED intake still shows its appointments.
        val activeVehicleIds = activeIntakes.map { it.vehicleId }.toSet()

        val rowsI = activeIntakes
            .sortedByDescending { it.dateMillis }
            .map { Row(isAppointment = false, refId = it.id, vehicleId = it.vehicleId, status = it.status, dateMillis = it.dateMillis) }
        val rowsA = appointments
            .filter {
                // Status checks are exact and case-sensitive. An appointment at exactly
                // startOfToday is kept.
                it.status !in INACTIVE_APPOINTMENT &&
                    it.timeMillis >= startOfToday &&
                    it.vehicleId !in activeVehicleIds
            }
            .sortedBy { it.timeMillis }
            .map { Row(isAppointment = true, refId = it.id, vehicleId = it.vehicleId, status = it.status, dateMillis = it.timeMillis) }
        // Intakes always come before appointments, whatever their dates. Intakes at 5 and 9 with
        // appointments at 7 and 3 give 9, 5, 3, 7.
        return rowsI + rowsA
    }
}
