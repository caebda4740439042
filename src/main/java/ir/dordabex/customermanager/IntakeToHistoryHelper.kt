/*
 * Turns a delivered intake into a service-history record, either inserting a new record or
 * overwriting the one this intake was converted to earlier, and then links the intake to that
 * record. The single suspend method reads the intake's repair operations, vehicle and encoded
 * reminders from the database and builds one ServiceRecord carrying the primary reminder. Extra
 * reminders go to their own table, and the record's catalog items are rebuilt from the service
 * names. On re-delivery the record keeps its id, payment, invoice fields and syncId, and sent
 * flags survive only where IntakeReopenLogic.carriesOverSent allows.
 */
package ir.dordabex.customermanager

import android.content.Context

object IntakeToHistoryHelper {
    suspend fun archiveDeliveredIntake(context: Context, intake: Intake): Long {
        val db = AppDatabase.getInstance(context)
        // A zero id means the intake was never archived. A nonzero id whose record no longer
        // exists also yields null, so a fresh record is inserted.
        val existingRecord = if (intake.convertedServiceRecordId != 0L) db.serviceRecordDao().getById(intake.convertedServiceRecordId) else null
        val operations = db.repairWorkDao().getOperationsSync(intake.id)
        // The service label falls back in order: operation titles, then expected services, then
        // complaints, then a fixed default label.
        val services = when {
            // Titles are joined with this separator because the catalog lookup below splits on the
            // same one. For example, operations "A" and "B" give "A، B", which later splits back
            // into two names.
            operations.isNotEmpty() -> operations.joinToString("، ") { it.title }
            intake.expectedServices.isNotEmpty() -> intake.expectedServices
            intake.customerComplaints.isNotEmpty() -> intake.customerComplaints
            else -> "خدمات تعمیرگاهی"
        }
        val noteParts = mutableListOf<String>()
        if (intake.customerComplaints.isNotEmpty()) {
            noteParts.add("اظهارات مشتری: ${intake.customerComplaints}")
        }
        if (intake.note.isNotEmpty()) {
            noteParts.add(intake.note)
        }
        val snapshot = ServiceHistorySnapshot.build(context, intake)

        val vehicle = db.vehicleDao().getById(intake.vehicleId)
        // Mileage-based reminders are judged against the vehicle's stored mileage, falling back to
        // the intake's mileage when the vehicle row is not found.
        val currentOdometer = vehicle?.currentMileage ?: intake.currentMileage
        // The && operators bind tighter than ||, so either test alone makes the reminder pending.
        // For example, a 20000 km target with an 18000 km odometer is pending even when no due
        // date is set.
        val isReminderPending = intake.reminderDueDate > 0 && intake.reminderDueDate >= System.currentTimeMillis() ||
            intake.reminderDueMileageKm > 0 && currentOdometer < intake.reminderDueMileageKm
        // This flag is only used when no primary spec was decoded.
        val reminderEnabled = intake.reminderMode != "NONE" && isReminderPending

        // یادآوری اصلی و یادآوری‌های اضافیِ این پذیرش
        val now = System.currentTimeMillis()
        // The primary spec's fields override the intake's flat reminder fields in the record
        // below, while the extras are stored as separate ServiceReminder rows.
        val (primary, extras) = ReminderSpecs.split(ReminderSpecs.decode(intake.remindersData))

        val archivedRecord = ServiceRecord(
            vehicleId = intake.vehicleId,
            serviceType = services,
            serviceDate = intake.intakeDate,
            serviceOdometerKm = intake.currentMileage,
            reminderMonths = primary?.months ?: intake.reminderMonths,
            dueDate = primary?.dueDate ?: intake.reminderDueDate,
            dueMileageKm = primary?.dueMileageKm ?: intake.reminderDueMileageKm,
            reminderMode = primary?.mode ?: intake.reminderMode,
            reminderServiceName = primary?.serviceName.orEmpty(),
            notifyEnabled = if (primary != null) ReminderSpecs.isPending(primary, now, currentOdometer) else reminderEnabled,
            note = noteParts.joinToString("\n"),
            snapshotJson = snapshot,
        )

        // recordId is either the id generated by the insert or the existing record's id, and
        // catalog items and the intake link below both use it.
        val recordId = if (existingRecord == null) {
            db.serviceRecordDao().insert(archivedRecord).also { newId ->
                if (extras.isNotEmpty()) {
                    db.serviceReminderDao().insertAll(
                        extras.map { ServiceReminder.from(newId, it, ReminderSpecs.isPending(it, now, currentOdometer)) },
                    )
                }
            }
        } else {
            // تحویل دوباره‌ی کارتی که قبلاً به سابقه تبدیل شده؛ شناسه، پرداخت، فاکتور و syncId همان
            // رکورد حفظ می‌شوند و وضعیت ارسال یادآوری فقط وقتی می‌ماند که هدف آن تغییر نکرده باشد.
            val primarySent = IntakeReopenLogic.carriesOverSent(
                existingRecord.reminderSent,
                IntakeReopenLogic.ReminderTarget(
                    existingRecord.reminderMode,
                    existingRecord.dueDate,
                    existingRecord.dueMileageKm,
                    existingRecord.reminderServiceName,
                ),
                IntakeReopenLogic.ReminderTarget(
                    archivedRecord.reminderMode,
                    archivedRecord.dueDate,
                    archivedRecord.dueMileageKm,
                    archivedRecord.reminderServiceName,
                ),
            )
            // The update copies over only the listed fields, so everything else, including notes,
            // snapshot and reminders, is replaced by the new values.
            db.serviceRecordDao().update(
                archivedRecord.copy(
                    id = existingRecord.id,
                    amountPaid = existingRecord.amountPaid,
                    reminderSent = primarySent,
                    reminderSentAt = if (primarySent) existingRecord.reminderSentAt else 0L,
                    invoicePdfPath = existingRecord.invoicePdfPath,
                    invoiceNumber = existingRecord.invoiceNumber,
                    syncId = existingRecord.syncId,
                ),
            )
            existingRecord.id.also { recordId ->
                // یادآوری‌های قبلی این رکورد جایگزین می‌شوند؛ وضعیت ارسال هر مورد فقط وقتی حفظ
                // می‌شود که هدف همان سرویس تغییر نکرده باشد.
                val dao = db.serviceReminderDao()
                // The old reminders are read before deletion so their sent state can be matched to
                // the new specs.
                val previous = dao.getForRecord(recordId)
                dao.deleteForRecord(recordId)
                if (extras.isNotEmpty()) {
                    dao.insertAll(
                        extras.map { spec ->
                            val prior = previous.firstOrNull { it.serviceName == spec.serviceName }
                            val carried = prior != null && IntakeReopenLogic.carriesOverSent(
                                prior.reminderSent,
                                IntakeReopenLogic.ReminderTarget(
                                    prior.reminderMode, prior.dueDate, prior.dueMileageKm, prior.serviceName,
                                ),
                                IntakeReopenLogic.ReminderTarget(
                                    spec.mode, spec.dueDate, spec.dueMileageKm, spec.serviceName,
                                ),
                            )
                            // isPending sets the notify flag, while the sent fields are then
                            // overwritten with the carried-over state.
                            ServiceReminder.from(recordId, spec, ReminderSpecs.isPending(spec, now, currentOdometer))
                                .copy(
                                    reminderSent = carried,
                                    reminderSentAt = if (carried) prior!!.reminderSentAt else 0L,
                                )
                        },
                    )
                }
                // اقلام خدمات قبلی رکورد پاک می‌شوند تا دوباره ساخته شوند
                db.serviceCatalogDao().deleteItemsForRecord(recordId)
            }
        }
        // Splitting reverses the join above. Trimming, dropping blanks and removing duplicates
        // ensures each name is looked up once.
        val selectedServices = services
            .split("، ")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val serviceCatalogItems = db.serviceCatalogDao().getByNames(selectedServices)
        // A category id that is missing from this map leaves an empty category name snapshot.
        val categories = db.serviceCatalogDao().getAllCategories().associateBy { it.id }
        val recordCatalogItems = serviceCatalogItems.map { item ->
            ServiceRecordItem(
                serviceRecordId = recordId,
                serviceId = item.id,
                serviceNameSnapshot = item.name,
                categoryIdSnapshot = item.categoryId,
                categoryNameSnapshot = categories[item.categoryId]?.name.orEmpty(),
            )
        }
        // No rows are inserted when no service name matches a catalog entry.
        if (recordCatalogItems.isNotEmpty()) {
            db.serviceCatalogDao().insertServiceRecordItems(recordCatalogItems)
        }

        // The intake is updated last, so its link is set only after the record, reminders and
        // items are written.
        db.intakeDao().update(intake.copy(convertedServiceRecordId = recordId))
        return recordId
    }
}
