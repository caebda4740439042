package ir.dordabex.customermanager

/**
 * Extra reminders (rows in service_reminders) are turned into "virtual" ServiceRecords
 * based on their parent record. Negative ids avoid colliding with real record ids.
 */
object ReminderRefs {

    /**
     * Id 0 counts as a real record.
     */
    fun isExtra(virtualId: Long): Boolean = virtualId < 0
    /**
     * Undoes the negation in virtualRecord, e.g. -7 gives extra 7.
     */
    fun extraIdOf(virtualId: Long): Long = -virtualId

    /** Build a virtual ServiceRecord for an extra reminder. */
    fun virtualRecord(parent: ServiceRecord, extra: ServiceReminder): ServiceRecord =
        parent.copy(
            id = -extra.id,
            serviceType = extra.serviceName,
            reminderMonths = extra.reminderMonths,
            dueDate = extra.dueDate,
            dueMileageKm = extra.dueMileageKm,
            reminderMode = extra.reminderMode,
            reminderSent = extra.reminderSent,
            reminderSentAt = extra.reminderSentAt,
            notifyEnabled = extra.notifyEnabled,
            reminderServiceName = extra.serviceName
        )

    suspend fun virtualize(db: AppDatabase, extras: List<ServiceReminder>): List<ServiceRecord> {
        // Nulls are cached too, so a missing parent is fetched only once; its extras are dropped.
        val cache = HashMap<Long, ServiceRecord?>()
        return extras.mapNotNull { ex ->
            val parent = cache.getOrPut(ex.serviceRecordId) { db.serviceRecordDao().getById(ex.serviceRecordId) }
            parent?.let { virtualRecord(it, ex) }
        }
    }

    /** Mark a reminder (real record OR extra, by id space) as sent. */
    suspend fun markSent(db: AppDatabase, id: Long) {
        // The sign picks the table: negative ids update service_reminders, others the record
        // itself.
        if (isExtra(id)) {
            db.serviceReminderDao().markSent(extraIdOf(id))
        } else {
            db.serviceRecordDao().markReminderSent(id)
        }
    }

    /** The record's reminder service name, or its service type when that name is blank. */
    fun serviceLabel(record: ServiceRecord): String =
        record.reminderServiceName.ifBlank { record.serviceType }
}
