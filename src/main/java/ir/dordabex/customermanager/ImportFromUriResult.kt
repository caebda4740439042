/*
 * Replaces the stored data with a parsed JSON backup: it clears the customer, vehicle, service
 * record, reminder, warning, appointment, intake and custom operation and cost tables, then
 * rebuilds rows from the five passed arrays and from optional arrays found on root by key. Each
 * JSON object becomes an entity through optXxx fallbacks, while ids and most foreign keys use
 * getLong and must be present. Inserts run parents first: customers, vehicles and records precede
 * the reminders, items, appointments and intakes that point at them, and repair rows with intakeId
 * follow the intakes. Files are restored through BackupHelper, RepairPhotoStorage and
 * WarningSignatures, and five counts are returned.
 */
package ir.dordabex.customermanager

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being suspend, this must run inside a coroutine. The five JSONArray parameters are required,
 * while every other section is skipped when root lacks its key. A getLong or getJSONObject that
 * meets a missing key or a non-object element throws JSONException and stops the import at that
 * point; nothing in this function undoes the deletes or inserts that already ran.
 */
internal suspend fun importFromUriResult(
    db: AppDatabase,
    customersJson: JSONArray,
    vehiclesJson: JSONArray,
    servicesJson: JSONArray,
    root: JSONObject,
    appointmentsJson: JSONArray,
    intakesJson: JSONArray,
    context: Context,
    signatureStaging: File
): BackupHelper.ImportResult {
    // پاک کردن داده‌های قبلی.
    db.serviceReminderDao().deleteAll()
    // Acknowledgements go before the warnings, and reminders were removed first, ahead of the
    // service records they point to through serviceRecordId.
    db.warningDao().deleteAllAcks()
    db.warningDao().deleteAllWarnings()
    // Records are removed before vehicles and vehicles before customers, following the vehicleId
    // and customerId links that the rebuilt rows carry.
    db.serviceRecordDao().deleteAll()
    // اقلام سرویس قبل از سرویس‌ها پاک می‌شوند.
    db.openHelper.writableDatabase.execSQL("DELETE FROM service_record_items")
    // فقط سرویس‌های دلخواه (isDefault = 0) حذف می‌شوند.
    db.openHelper.writableDatabase.execSQL("DELETE FROM services WHERE isDefault = 0")
    // Appointments and intakes both carry customerId and vehicleId, so they are also cleared ahead
    // of the vehicle and customer tables.
    db.appointmentDao().deleteAll()
    db.intakeDao().deleteAll()
    // عملیات/هزینه‌های دلخواه پیش از بازگردانی پاک می‌شوند.
    db.openHelper.writableDatabase.execSQL("DELETE FROM custom_repair_operations")
    // The diag vehicle table is not cleared in this block; it is emptied further down only when
    // the backup contains a diag_vehicles array.
    db.openHelper.writableDatabase.execSQL("DELETE FROM custom_extra_costs")
    db.vehicleDao().deleteAll()
    db.customerDao().deleteAll()

    // وارد کردن مشتریان
    val customers = ArrayList<Customer>()
    // Customers are built with the ids stored in the backup, which are the values that the
    // vehicle, appointment and intake rows below refer to.
    for (i in 0 until customersJson.length()) {
        val o = customersJson.getJSONObject(i)
        // The same BackupHelper.syncIdOrNew call supplies syncId for every entity below that has
        // one, except diag vehicles, which use their own fallback.
        val syncId = BackupHelper.syncIdOrNew(o)
        // referralSource is not stored as read; it first goes through
        // ReferralSourceRules.migrateLegacy. Missing text fields become empty strings and a
        // missing createdAt becomes 0.
        customers.add(Customer(
            id = o.getLong("id"),
            name = o.optString("name", ""),
            phone = o.optString("phone", ""),
            gender = o.optString("gender", ""),
            secondaryPhone = o.optString("secondaryPhone", ""),
            addressProvince = o.optString("addressProvince", ""),
            addressCity = o.optString("addressCity", ""),
            addressDetail = o.optString("addressDetail", ""),
            referralSource = ReferralSourceRules.migrateLegacy(o.optString("referralSource", "")),
            note = o.optString("note", ""),
            createdAt = o.optLong("createdAt", 0L),
            syncId = syncId
        ))
    }
    // insertAll runs here even when the list is empty, unlike the appointment and intake inserts
    // further down, which are guarded by isNotEmpty.
    db.customerDao().insertAll(customers)

    // وارد کردن خودروها
    val vehicles = ArrayList<Vehicle>()
    for (i in 0 until vehiclesJson.length()) {
        val o = vehiclesJson.getJSONObject(i)
        val syncId = BackupHelper.syncIdOrNew(o)
        // A missing or empty vehicleUid or qrCodeValue falls back to the id padded to at least six
        // digits: id 42 gives ASA-000042, while id 1234567 gives ASA-1234567 because the width is
        // a minimum. Locale.US keeps the digits ASCII whatever the device locale is. A missing
        // yearIsShamsi counts as true, and a missing or JSON-null qrPrintedDate becomes null
        // rather than 0.
        vehicles.add(Vehicle(
            id = o.getLong("id"),
            customerId = o.getLong("customerId"),
            model = o.optString("model", ""),
            color = o.optString("color", ""),
            plateNumber = o.optString("plateNumber", ""),
            note = o.optString("note", ""),
            year = o.optInt("year", 0),
            yearIsShamsi = o.optInt("yearIsShamsi", 1) == 1,
            currentMileage = o.optLong("currentMileage", 0L),
            vehicleUid = o.optString("vehicleUid", "").ifEmpty { String.format(Locale.US, "ASA-%06d", o.getLong("id")) },
            qrCodeValue = o.optString("qrCodeValue", "").ifEmpty { String.format(Locale.US, "ASA-%06d", o.getLong("id")) },
            qrPrinted = o.optInt("qrPrinted", 0) == 1,
            qrPrintedDate = if (o.has("qrPrintedDate") && !o.isNull("qrPrintedDate")) o.optLong("qrPrintedDate") else null,
            qrVersion = o.optInt("qrVersion", 1),
            syncId = syncId
        ))
    }
    // Vehicles are inserted after customers because each one carries a customerId that getLong
    // requires from the backup.
    db.vehicleDao().insertAll(vehicles)

    // وارد کردن سوابق سرویس
    // مسیر فاکتور در صورت امکان از فایل بازگردانده‌شده گرفته می‌شود و در غیر این صورت
    // همان مسیر ذخیره‌شده در نسخهٔ پشتیبان می‌ماند.
    val records = ArrayList<ServiceRecord>()
    for (i in 0 until servicesJson.length()) {
        val o = servicesJson.getJSONObject(i)
        val invoicePath = BackupHelper.restoredInvoicePath(context, o) ?: o.optString("invoicePdfPath", "")
        val syncId = BackupHelper.syncIdOrNew(o)
        // The dueDate-based fallback for reminderMode applies only when the key is absent. For
        // example, dueDate 1000 with no reminderMode gives DATE, and dueDate 0 gives NONE. An
        // explicit empty reminderMode is kept as empty here, unlike reminders and intakes, which
        // map empty to NONE. notifyEnabled defaults to true.
        records.add(
            ServiceRecord(
                id = o.getLong("id"),
                vehicleId = o.getLong("vehicleId"),
                serviceType = o.optString("serviceType", ""),
                serviceDate = o.optLong("serviceDate", 0L),
                serviceOdometerKm = o.optLong("serviceOdometerKm", 0L),
                amountPaid = o.optLong("amountPaid", 0L),
                warrantyMonths = o.optInt("warrantyMonths", 0),
                reminderMonths = o.optInt("reminderMonths", 0),
                dueDate = o.optLong("dueDate", 0L),
                dueMileageKm = o.optLong("dueMileageKm", 0L),
                reminderMode = o.optString("reminderMode", if (o.optLong("dueDate", 0L) > 0) "DATE" else "NONE"),
                reminderSent = o.optInt("reminderSent", 0) == 1,
                reminderSentAt = o.optLong("reminderSentAt", 0L),
                notifyEnabled = o.optInt("notifyEnabled", 1) == 1,
                note = o.optString("note", ""),
                invoicePdfPath = invoicePath,
                invoiceNumber = o.optString("invoiceNumber", ""),
                snapshotJson = o.optString("snapshotJson", ""),
                reminderServiceName = o.optString("reminderServiceName", ""),
                syncId = syncId
            )
        )
    }
    // Records are inserted before the optional reminder and item sections, which refer to them
    // through serviceRecordId.
    db.serviceRecordDao().insertAll(records)

    // یادآورهای سرویس (اختیاری)
    root.optJSONArray("service_reminders")?.let { arr ->
        val reminders = ArrayList<ServiceReminder>()
        // If root has no service_reminders, this whole block is skipped, and the reminder table
        // cleared above stays empty.
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val syncId = BackupHelper.syncIdOrNew(o)
            // A missing reminderMode and an empty one both end as NONE, because ifEmpty is applied
            // after the fallback.
            reminders.add(
                ServiceReminder(
                    id = o.getLong("id"),
                    serviceRecordId = o.getLong("serviceRecordId"),
                    serviceName = o.optString("serviceName", ""),
                    reminderMode = o.optString("reminderMode", "NONE").ifEmpty { "NONE" },
                    reminderMonths = o.optInt("reminderMonths", 0),
                    dueDate = o.optLong("dueDate", 0L),
                    dueMileageKm = o.optLong("dueMileageKm", 0L),
                    reminderSent = o.optInt("reminderSent", 0) == 1,
                    reminderSentAt = o.optLong("reminderSentAt", 0L),
                    notifyEnabled = o.optInt("notifyEnabled", 1) == 1,
                    syncId = syncId
                )
            )
        }
        // When the array exists but holds no objects, no insert is issued.
        if (reminders.isNotEmpty()) db.serviceReminderDao().insertAllReplace(reminders)
    }

    // هشدارهای سرویس (اختیاری)
    root.optJSONArray("service_warnings")?.let { arr ->
        val warnings = ArrayList<ServiceWarning>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // serviceName is read with getString, so a warning without it throws instead of being
            // skipped. Warnings carry no id and are written through upsertAll.
            warnings.add(
                ServiceWarning(
                    serviceName = o.getString("serviceName"),
                    title = o.optString("title", ""),
                    body = o.optString("body", ""),
                    enabled = o.optInt("enabled", 1) == 1
                )
            )
        }
        if (warnings.isNotEmpty()) db.warningDao().upsertAll(warnings)
    }

    // تأییدهای هشدار (ردیف) و امضاها (فایل)
    root.optJSONArray("warning_acks")?.let { arr ->
        val acks = ArrayList<WarningAck>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val syncId = BackupHelper.syncIdOrNew(o)
            // customerId, vehicleId and intakeId fall back to 0 when absent instead of throwing,
            // unlike the ack id, which is required.
            acks.add(
                WarningAck(
                    id = o.getLong("id"),
                    customerId = o.optLong("customerId", 0L),
                    vehicleId = o.optLong("vehicleId", 0L),
                    intakeId = o.optLong("intakeId", 0L),
                    serviceName = o.optString("serviceName", ""),
                    warningTitle = o.optString("warningTitle", ""),
                    warningText = o.optString("warningText", ""),
                    phone = o.optString("phone", ""),
                    acknowledgedAt = o.optLong("acknowledgedAt", 0L),
                    smsSent = o.optInt("smsSent", 0) == 1,
                    smsSentAt = o.optLong("smsSentAt", 0L),
                    syncId = syncId
                )
            )
        }
        if (acks.isNotEmpty()) db.warningDao().insertAcks(acks)
    }
    // Signatures are a JSON object keyed by ack id as text. Each key is parsed with toLongOrNull,
    // so "17" is restored for id 17, while "abc" or "17.5" is skipped by continue. The value is
    // read with optString, so a missing value passes an empty string. Each pair is handed to
    // WarningSignatures.restoreInto along with signatureStaging.
    root.optJSONObject("warning_signatures")?.let { map ->
        val keys = map.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val id = key.toLongOrNull() ?: continue
            WarningSignatures.restoreInto(signatureStaging, id, map.optString(key, ""))
        }
    }

    // دسته‌بندی‌های فهرست سرویس (اختیاری)؛ ردیف‌های بدون شناسه یا نام کنار گذاشته می‌شوند.
    root.optJSONArray("service_categories")?.let { arr ->
        val cats = ArrayList<ServiceCategory>()
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // A category without sortOrder takes its position plus one, so the third entry (j = 2)
            // gets 3. isActive and isDefault default to true.
            cats.add(ServiceCategory(
                id = o.optString("id", ""),
                name = o.optString("name", ""),
                sortOrder = o.optInt("sortOrder", j + 1),
                isActive = o.optInt("isActive", 1) == 1,
                isDefault = o.optInt("isDefault", 1) == 1
            ))
        }
        // Rows with an empty id or name are dropped only after parsing, so their positions still
        // count toward the j + 1 sortOrder of later rows.
        val safeCats = cats.filter { it.id.isNotEmpty() && it.name.isNotEmpty() }
        if (safeCats.isNotEmpty()) db.serviceCatalogDao().insertCategories(safeCats)
    }

    // سرویس‌های فهرست (اختیاری)؛ ردیف‌های ناقص کنار گذاشته می‌شوند.
    root.optJSONArray("services")?.let { arr ->
        val parsedServices = ArrayList<Service>()
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // price, durationMinutes, nextServiceMonths and nextServiceKm stay null when the key
            // is missing or JSON null, which keeps an unset value apart from 0. isPeriodic
            // defaults to false and the other flags default to true.
            parsedServices.add(
                Service(
                    id = o.optString("id", ""),
                    categoryId = o.optString("categoryId", ""),
                    name = o.optString("name", ""),
                    sortOrder = o.optInt("sortOrder", j + 1),
                    isDefault = o.optInt("isDefault", 1) == 1,
                    isActive = o.optInt("isActive", 1) == 1,
                    isPeriodic = o.optInt("isPeriodic", 0) == 1,
                    price = if (o.has("price") && !o.isNull("price")) o.optLong("price") else null,
                    durationMinutes = if (o.has("durationMinutes") && !o.isNull("durationMinutes")) o.optInt("durationMinutes") else null,
                    description = o.optString("description", ""),
                    nextServiceMonths = if (o.has("nextServiceMonths") && !o.isNull("nextServiceMonths")) o.optInt("nextServiceMonths") else null,
                    nextServiceKm     = if (o.has("nextServiceKm") && !o.isNull("nextServiceKm")) o.optLong("nextServiceKm") else null
                )
            )
        }
        // A service needs a non-empty id, categoryId and name. A row missing any of them is
        // dropped without notice, and restoreServices is not called at all if none remain.
        val safeServices = parsedServices.filter {
            it.id.isNotEmpty() && it.categoryId.isNotEmpty() && it.name.isNotEmpty()
        }
        if (safeServices.isNotEmpty()) {
            // Only services with isDefault = 0 were deleted above, so rows passed here can share
            // ids with default services still in the table.
            db.serviceCatalogDao().restoreServices(safeServices)
        }
    }

    // اقلام سوابق سرویس (اختیاری)؛ ردیف‌های بدون سابقه یا سرویس کنار گذاشته می‌شوند.
    root.optJSONArray("service_record_items")?.let { arr ->
        val items = ArrayList<ServiceRecordItem>()
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // Items are read after the catalog sections, so their serviceId values can point at
            // services restored just above.
            items.add(
                ServiceRecordItem(
                    serviceRecordId = o.optLong("serviceRecordId", 0L),
                    serviceId = o.optString("serviceId", ""),
                    serviceNameSnapshot = o.optString("serviceNameSnapshot", ""),
                    categoryIdSnapshot = o.optString("categoryIdSnapshot", ""),
                    categoryNameSnapshot = o.optString("categoryNameSnapshot", "")
                )
            )
        }
        // A missing serviceRecordId reads as 0, so items with no record link are filtered out
        // along with those that lack a serviceId.
        val safeItems = items.filter { it.serviceRecordId > 0 && it.serviceId.isNotEmpty() }
        if (safeItems.isNotEmpty()) db.serviceCatalogDao().insertServiceRecordItems(safeItems)
    }

    // وارد کردن نوبت‌ها
    val apps = ArrayList<Appointment>()
    for (i in 0 until appointmentsJson.length()) {
        val o = appointmentsJson.getJSONObject(i)
        val syncId = BackupHelper.syncIdOrNew(o)
        // The names of every AppointmentStatus value, the stored status and REGISTERED as fallback
        // are handed to BackupHelper.safeEnum. A missing durationMinutes becomes 30.
        val statusNames = ArrayList<String>().apply {
            for (s in AppointmentStatus.values()) add(s.name)
        }
        apps.add(Appointment(
            id = o.getLong("id"),
            customerId = o.getLong("customerId"),
            vehicleId = o.getLong("vehicleId"),
            reason = o.optString("reason", ""),
            appointmentTime = o.optLong("appointmentTime", 0L),
            durationMinutes = o.optInt("durationMinutes", 30),
            note = o.optString("note", ""),
            status = BackupHelper.safeEnum(
                o.optString("status", ""), statusNames,
                "REGISTERED"
            ),
            reminderOption = o.optString("reminderOption", "NONE"),
            dayBeforeReminderSent = o.optInt("dayBeforeReminderSent", 0) == 1,
            morningReminderSent = o.optInt("morningReminderSent", 0) == 1,
            convertedServiceRecordId = o.optLong("convertedServiceRecordId", 0L),
            depositAmount = o.optLong("depositAmount", 0L),
            syncId = syncId
        ))
    }
    // Appointments are inserted only when at least one was parsed. They refer to customers and
    // vehicles inserted earlier.
    if (apps.isNotEmpty()) db.appointmentDao().insertAll(apps)

    val intakes = ArrayList<Intake>()
    for (i in 0 until intakesJson.length()) {
        val o = intakesJson.getJSONObject(i)
        // Intakes get their invoice path the same way as service records: restoredInvoicePath
        // first, then the stored invoicePdfPath, then an empty string.
        val invoicePath = BackupHelper.restoredInvoicePath(context, o) ?: o.optString("invoicePdfPath", "")
        val syncId = BackupHelper.syncIdOrNew(o)
        // Status follows the appointment pattern, using IntakeStatus names and RECEIVED as
        // fallback. An empty or missing reminderMode becomes NONE, and discountType defaults to
        // NONE.
        val intakeStatusNames = ArrayList<String>().apply {
            for (s in IntakeStatus.values()) add(s.name)
        }
        intakes.add(
            Intake(
                id = o.getLong("id"),
                customerId = o.getLong("customerId"),
                vehicleId = o.getLong("vehicleId"),
                intakeDate = o.optLong("intakeDate", 0L),
                currentMileage = o.optLong("currentMileage", 0L),
                customerComplaints = o.optString("customerComplaints", ""),
                expectedServices = o.optString("expectedServices", ""),
                status = BackupHelper.safeEnum(
                    o.optString("status", ""), intakeStatusNames,
                    "RECEIVED"
                ),
                deliveredAt = o.optLong("deliveredAt", 0L),
                note = o.optString("note", ""),
                technicianNote = o.optString("technicianNote", ""),
                linkedAppointmentId = o.optLong("linkedAppointmentId", 0L),
                convertedServiceRecordId = o.optLong("convertedServiceRecordId", 0L),
                laborCost = o.optLong("laborCost", 0L),
                invoicePdfPath = invoicePath,
                invoiceNumber = o.optString("invoiceNumber", ""),
                depositAmount = o.optLong("depositAmount", 0L),
                discountType = o.optString("discountType", "NONE"),
                discountValue = o.optLong("discountValue", 0L),
                reminderMode = o.optString("reminderMode", "NONE").ifEmpty { "NONE" },
                reminderMonths = o.optInt("reminderMonths", 0),
                reminderDueDate = o.optLong("reminderDueDate", 0L),
                reminderDueMileageKm = o.optLong("reminderDueMileageKm", 0L),
                reminderServiceType = o.optString("reminderServiceType", ""),
                remindersData = o.optString("remindersData", ""),
                syncId = syncId
            )
        )
    }
    // Intakes must exist before the repair sections below, each of which attaches its rows through
    // an intakeId read with getLong.
    if (intakes.isNotEmpty()) db.intakeDao().insertAll(intakes)

    // بخش‌های کارتابل تعمیر (اختیاری)
    val workDao = db.repairWorkDao()
    // Repair operations, parts, extra costs, photos and quality checks are inserted one row at a
    // time through workDao instead of being collected into a list first.
    root.optJSONArray("repair_operations")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            workDao.insertOperation(
                RepairOperation(
                    id = o.getLong("id"), intakeId = o.getLong("intakeId"),
                    title = o.optString("title", ""), description = o.optString("description", ""),
                    createdAt = o.optLong("createdAt", 0L),
                    performedBy = o.optString("performedBy", ""),
                    performedById = o.optString("performedById", ""),
                    laborCost = o.optLong("laborCost", 0L),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    root.optJSONArray("repair_parts")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // A missing quantity becomes 1.0, a missing unit becomes the literal default shown,
            // source defaults to STORE and warehouseItemId to 0.
            workDao.insertPart(
                RepairPart(
                    id = o.getLong("id"), intakeId = o.getLong("intakeId"),
                    name = o.optString("name", ""),
                    quantity = o.optDouble("quantity", 1.0),
                    unit = o.optString("unit", "عدد"),
                    source = o.optString("source", "STORE"),
                    storeName = o.optString("storeName", ""),
                    note = o.optString("note", ""),
                    createdAt = o.optLong("createdAt", 0L),
                    unitPrice = o.optLong("unitPrice", 0L),
                    warehouseItemId = o.optLong("warehouseItemId", 0L),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    root.optJSONArray("repair_extra_costs")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            workDao.insertExtraCost(
                RepairExtraCost(
                    id = o.getLong("id"), intakeId = o.getLong("intakeId"),
                    title = o.optString("title", ""), amount = o.optLong("amount", 0L),
                    note = o.optString("note", ""), createdAt = o.optLong("createdAt", 0L),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    root.optJSONArray("repair_photos")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // عکس از بایت‌های فایل zip یا در نبود آن از base64 بازگردانده می‌شود؛
            // اگر هیچ‌کدام نتیجه ندهد، URI ذخیره‌شده استفاده می‌شود.
            val photoData = o.optString("photoData", "")
            val bytes = BackupHelper.zipBytes(o.optString("photoEntry", ""))
            // When zipBytes finds the photoEntry bytes, they win even if photoData is also
            // present; base64 is tried only when zipBytes returns null.
            val restoredUri = if (bytes != null) {
                RepairPhotoStorage.decodeFromBytes(context, bytes, o.optString("photoFileName", ""))
            } else if (photoData.isNotEmpty()) {
                RepairPhotoStorage.decodeFromBase64(context, photoData, o.optString("photoFileName", ""))
            } else {
                null
            }
            // The row is inserted even when no image could be restored, keeping the stored
            // photoUri; stage defaults to BEFORE.
            workDao.insertPhoto(
                RepairPhoto(
                    id = o.getLong("id"), intakeId = o.getLong("intakeId"),
                    photoUri = restoredUri ?: o.optString("photoUri", ""),
                    stage = o.optString("stage", "BEFORE"),
                    description = o.optString("description", ""),
                    createdAt = o.optLong("createdAt", 0L),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    root.optJSONArray("repair_quality_checks")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            workDao.insertQualityCheck(
                RepairQualityCheck(
                    id = o.getLong("id"), intakeId = o.getLong("intakeId"),
                    title = o.optString("title", ""),
                    isChecked = o.optInt("isChecked", 0) == 1,
                    note = o.optString("note", ""),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    // Only here, and only when diag_vehicles is present, is the diag vehicle table emptied. A
    // backup without this key leaves existing diag rows in place.
    root.optJSONArray("diag_vehicles")?.let { arr ->
        db.diagVehicleDao().deleteAll()
        val list = ArrayList<DiagVehicle>()
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // A missing createdAt or updatedAt becomes the current time rather than 0. status goes
            // to safeEnum with the DiagRecordStatus names and PENDING as fallback.
            list.add(
                DiagVehicle(
                    id = o.getLong("id"),
                    brand = o.optString("brand", ""),
                    commonName = o.optString("commonName", ""),
                    model = o.optString("model", ""),
                    diagName = o.optString("diagName", ""),
                    diagCode = o.optString("diagCode", ""),
                    diagDevice = o.optString("diagDevice", ""),
                    description = o.optString("description", ""),
                    status = BackupHelper.safeEnum(
                        o.optString("status", ""),
                        DiagRecordStatus.values().map { it.name },
                        "PENDING"
                    ),
                    createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                    serverId = o.optString("serverId", ""),
                    confirmCount = o.optInt("confirmCount", 0),
                    submittedBy = o.optString("submittedBy", ""),
                    syncedAt = o.optLong("syncedAt", 0L),
                    syncId = o.optString("syncId", "").ifBlank {
                        // A blank syncId, including one made only of spaces since ifBlank is used,
                        // is replaced by SyncSchema.diagSyncId built from commonName and diagName.
                        // These are read with optString, so missing names pass empty strings.
                        SyncSchema.diagSyncId(
                            o.optString("commonName"), o.optString("diagName")
                        )
                    }
                )
            )
        }
        if (list.isNotEmpty()) db.diagVehicleDao().insertAll(list)
    }
    // عملیات/هزینه‌های دلخواه (اختیاری)
    root.optJSONArray("custom_repair_operations")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            // Custom operations and extra costs were cleared at the start with raw SQL and are
            // re-inserted here one row at a time.
            workDao.insertCustomOperation(
                CustomRepairOperation(
                    id = o.getLong("id"), title = o.optString("title", ""),
                    createdAt = o.optLong("createdAt", 0L),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    root.optJSONArray("custom_extra_costs")?.let { arr ->
        for (j in 0 until arr.length()) {
            val o = arr.getJSONObject(j)
            workDao.insertCustomExtraCost(
                CustomExtraCost(
                    id = o.getLong("id"), title = o.optString("title", ""),
                    createdAt = o.optLong("createdAt", 0L),
                    syncId = BackupHelper.syncIdOrNew(o)
                )
            )
        }
    }
    // Only the five main lists are counted. Reminders, warnings, acks, catalog rows, items, repair
    // rows and diag vehicles are restored without appearing in the result, and the counts are of
    // parsed objects, not of rows confirmed by the database.
    return BackupHelper.ImportResult(customers.size, vehicles.size, records.size, apps.size, intakes.size)
}
