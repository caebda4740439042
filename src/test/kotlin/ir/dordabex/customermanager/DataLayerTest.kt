/*
 * Exercises the Room database and the rule objects without any screen. An in-memory database built
 * through AppDatabase.configure carries a customer through vehicle, record, catalog item,
 * reminder, appointment and intake, then deletes it. A hand-made version 5 file is opened so every
 * migration runs. DuplicateRules, DueStatusHelper, ReminderSpecs and the JSON field formatter are
 * checked at their boundaries. Each database test builds and closes its own instance.
 */
package ir.dordabex.customermanager

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.withTransaction
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Room at v32 through the DAOs as the screens use them, the oldest migration path, and the rules. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, for due-status bounds and the appointment day window.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun customerVehicleServiceReminderAppointmentAndReceptionRoundTrip() = runBlocking {
        // configure is applied to an in-memory builder, so the test gets the app's database setup
        // without a file on disk.
        val db = AppDatabase.configure(Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java)).build()
        val now = System.currentTimeMillis()
        // As VehicleFormViewModel.save: new customer, vehicle and its code in one transaction.
        val (custId, vehId) = db.withTransaction {
            // The vehicle's uid is built from its new id, so the vehicle is inserted first and its
            // uid is set inside the same transaction.
            val c = db.customerDao().insert(Customer(name = "رضا احمدی", phone = "09121234567", createdAt = now))
            val v = db.vehicleDao().insert(Vehicle(customerId = c, model = "پژو ۲۰۶", plateNumber = "12 ب 345 67"))
            db.vehicleDao().setVehicleUid(v, "ASA-%06d".format(v), "ASA-%06d".format(v))
            c to v
        }
        // As ServiceFormViewModel: a record, its catalog item (seeded on create) and a reminder.
        val category = db.serviceCatalogDao().getAllCategories().first()
        val svc = db.serviceCatalogDao().getActiveServices(category.id).first()
        val recId = db.serviceRecordDao().insert(
            ServiceRecord(vehicleId = vehId, serviceType = svc.name, serviceDate = now, serviceOdometerKm = 50_000))
        db.serviceCatalogDao().insertServiceRecordItems(listOf(ServiceRecordItem(recId, svc.id, svc.name, category.id, category.name)))
        // Six months and 10,000 km from an odometer of 50,000 give a DATE_AND_MILEAGE spec due at
        // 60,000 km.
        val spec = (ReminderSpecs.parseRow(svc.name, 6, 10_000, 50_000, now) as ReminderSpecs.Parsed.Ok).spec
        db.serviceReminderDao().insertAll(listOf(ServiceReminder.from(recId, spec, true)))
        // The appointment is one minute after now, inside the day window checked below.
        val apptId = db.appointmentDao().insert(Appointment(customerId = custId, vehicleId = vehId, appointmentTime = now + 60_000))
        val intakeId = db.intakeDao().insert(Intake(customerId = custId, vehicleId = vehId, intakeDate = now, currentMileage = 50_000))

        // The stored phone is found from a spaced +98 form because both reduce to the same
        // phoneKey.
        assertEquals(custId, db.customerDao().findByPhoneKey(DuplicateRules.phoneKey("+98 912 123 4567"))?.id)
        assertEquals("ASA-%06d".format(vehId), db.vehicleDao().getForCustomerSync(custId).single().vehicleUid)
        // Duplicate plate as the vehicle form checks it, typed in Persian digits.
        val typed = "۱۲ ب ۳۴۵ ۶۷"
        val hints = DuplicateRules.plateSqlHints(typed)
        // The SQL hints only narrow the candidates by number groups; findPlateMatch then decides
        // among them.
        val candidates = db.vehicleDao().plateCandidates(hints[0], hints[1])
        assertEquals(vehId, DuplicateRules.findPlateMatch(typed, candidates, 0L)?.vehicleId)
        // Excluding the vehicle's own id yields no match, as when a vehicle is edited without
        // changing its plate.
        assertNull(DuplicateRules.findPlateMatch(typed, candidates, vehId))
        assertEquals(recId, db.serviceRecordDao().getHistoryForCustomerSync(custId).single().id)
        assertEquals(svc.id, db.serviceCatalogDao().getItemsForRecord(recId).single().serviceId)
        val reminder = db.serviceReminderDao().getForRecord(recId).single()
        assertEquals("DATE_AND_MILEAGE" to 60_000L, reminder.reminderMode to reminder.dueMileageKm)
        // The same reminder is also listed as pending at 60,000 km for that vehicle.
        assertEquals(listOf(PendingMileageRow(vehId, svc.name, 60_000)), db.serviceReminderDao().getPendingMileageFor(listOf(vehId)))
        // The window runs from now to now plus one day, and the appointment at now plus a minute
        // falls inside it.
        assertEquals(apptId, db.appointmentDao().findOpenForVehicleOnDay(vehId, now, now + day)?.id)
        assertEquals(intakeId, db.intakeDao().getOpenForVehicle(vehId)?.id)

        // Deleting the customer takes everything of theirs with it.
        db.customerDao().delete(db.customerDao().getById(custId)!!)
        assertTrue(db.serviceRecordDao().getAllSync().isEmpty() && db.serviceReminderDao().getAllSync().isEmpty())
        assertNull(db.intakeDao().getById(intakeId))
        db.close()
    }

    @Test
    fun fileAtVersion5MigratesTo32() = runBlocking {
        // The oldest schema the migrations start from, as an older app left it.
        val file = app.getDatabasePath("legacy_v5")
        // The file goes into the database directory under the name the Room builder below opens.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE customers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, phone TEXT NOT NULL, note TEXT NOT NULL)")
            old.execSQL("CREATE TABLE vehicles (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, customerId INTEGER NOT NULL, model TEXT NOT NULL, plateNumber TEXT NOT NULL, note TEXT NOT NULL, FOREIGN KEY(customerId) REFERENCES customers(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            old.execSQL("CREATE INDEX index_vehicles_customerId ON vehicles (customerId)")
            old.execSQL("CREATE TABLE service_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, vehicleId INTEGER NOT NULL, serviceType TEXT NOT NULL, serviceDate INTEGER NOT NULL, amountPaid INTEGER NOT NULL, warrantyMonths INTEGER NOT NULL, reminderMonths INTEGER NOT NULL, dueDate INTEGER NOT NULL, reminderSent INTEGER NOT NULL, notifyEnabled INTEGER NOT NULL, note TEXT NOT NULL, FOREIGN KEY(vehicleId) REFERENCES vehicles(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            old.execSQL("CREATE INDEX index_service_records_vehicleId ON service_records (vehicleId)")
            old.execSQL("CREATE TABLE service_photos (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, serviceRecordId INTEGER NOT NULL, uri TEXT NOT NULL, FOREIGN KEY(serviceRecordId) REFERENCES service_records(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            old.execSQL("CREATE INDEX index_service_photos_serviceRecordId ON service_photos (serviceRecordId)")
            old.execSQL("INSERT INTO customers VALUES (1, 'علی', '09120000000', '')")
            old.execSQL("INSERT INTO vehicles VALUES (1, 1, 'پراید', '11 ج 222 33', '')")
            old.execSQL("INSERT INTO service_records VALUES (1, 1, 'تعویض روغن', 1000, 500000, 0, 3, 1700000000000, 0, 1, '')")
            old.execSQL("INSERT INTO service_photos VALUES (1, 1, 'content://photo')")
            // Setting user_version to 5 tells Room which migrations to start from.
            old.version = 5
        }
        val db = AppDatabase.configure(Room.databaseBuilder(app, AppDatabase::class.java, "legacy_v5")).build()
        try {
            // The first read opens the file: every migration runs, then Room checks the schema.
            assertEquals("علی", db.customerDao().getById(1)!!.name)
            val v = db.vehicleDao().getById(1)!!
            // The migrated vehicle gets the same uid format as new vehicles: ASA- followed by its
            // id padded to six digits.
            assertEquals("ASA-000001", v.vehicleUid)
            assertTrue(v.syncId.isNotEmpty())
            // The old record had reminderMonths 3, and after migration its mode reads DATE.
            assertEquals("DATE", db.serviceRecordDao().getById(1)!!.reminderMode)
            // Diagnostic vehicles and catalog categories are present after the upgrade, not only
            // in fresh databases.
            assertTrue(db.diagVehicleDao().count() > 0)
            assertTrue(db.serviceCatalogDao().getAllCategories().isNotEmpty())
        } finally {
            db.close()
        }
    }

    @Test
    fun jsonFieldsKeepQuotesBackslashesAndLineBreaksInText() {
        // The values include quotes, a backslash and a newline, each of which would break the JSON
        // if left unescaped.
        val fields = listOf("name" to "علی \"رضا\"", "note" to "C:\\x\nخط دوم", "km" to 1200)
        // The formatter is internal to the app's module, so the test reaches it by name.
        @Suppress("UNCHECKED_CAST")
        val formatter = Class.forName("ir.dordabex.customermanager.JsonFieldFormatter")
            .getField("INSTANCE").get(null) as (Pair<String, Any?>) -> CharSequence
        // Dropping the first character assumes each formatted field begins with a separator, so
        // the joined text becomes a valid object body inside the braces.
        val json = JSONObject("{" + fields.joinToString("", transform = formatter).drop(1) + "}")
        assertEquals("علی \"رضا\"", json.getString("name"))
        assertEquals("C:\\x\nخط دوم", json.getString("note"))
        // The number stays a JSON number and reads back with getInt.
        assertEquals(1200, json.getInt("km"))
    }

    @Test
    fun duplicateRulesMatchAcrossDigitsAndLetterForms() {
        val owners = listOf(
            DuplicateRules.PhoneOwner(1, "علی رضایی", "09121111111", ""),
            DuplicateRules.PhoneOwner(2, "مریم", "0212222", "+98 912 333 4444"),
        )
        // The local number in Persian digits matches owner 2 through its fourth value, given in
        // +98 form with spaces.
        assertEquals(2L, DuplicateRules.findPhoneMatch("۰۹۱۲۳۳۳۴۴۴۴", owners)?.customerId)
        // excludeCustomerId drops owner 2, as when that customer's own phone is checked while
        // editing.
        assertNull(DuplicateRules.findPhoneMatch("09123334444", owners, excludeCustomerId = 2))
        // Fewer than ten digits are never compared, even when equal.
        assertNull(DuplicateRules.findPhoneMatch("0212222", owners))
        // Arabic ي letter forms and extra spaces still match the stored name, while a blank name
        // matches nothing.
        assertEquals(1L, DuplicateRules.findNameMatch("  علي   رضايي ", owners)?.customerId)
        assertNull(DuplicateRules.findNameMatch("  ", owners))
        // Hints are LIKE patterns on the first two digits and on the city code, in Latin digits; a
        // plate without those parts gives no hints.
        assertEquals(listOf("12%", "%67"), DuplicateRules.plateSqlHints("۱۲ ب ۳۴۵ ۶۷"))
        assertTrue(DuplicateRules.plateSqlHints("12 ب").isEmpty())
    }

    @Test
    fun dueStatusBoundaries() {
        // A due date of zero means none, and any date before now is overdue. From now through
        // seven days later, inclusive, is near; one millisecond past that is normal.
        val now = 1_000_000_000_000L
        assertEquals(DueStatus.NONE, DueStatusHelper.getStatus(0, now))
        assertEquals(DueStatus.OVERDUE, DueStatusHelper.getStatus(now - 1, now))
        assertEquals(DueStatus.NEAR, DueStatusHelper.getStatus(now, now))
        assertEquals(DueStatus.NEAR, DueStatusHelper.getStatus(now + 7 * day, now))
        assertEquals(DueStatus.NORMAL, DueStatusHelper.getStatus(now + 7 * day + 1, now))
    }

    @Test
    fun reminderSpecsParseSplitAndStore() {
        // No months, no kilometres and no odometer leave nothing to remind.
        assertEquals(ReminderSpecs.Parsed.Skip, ReminderSpecs.parseRow("روغن", 0, 0, 0, 0))
        // Kilometres without the odometer cannot give a due mileage.
        assertTrue(ReminderSpecs.parseRow("روغن", 0, 5000, 0, 0) is ReminderSpecs.Parsed.Error)
        val late = (ReminderSpecs.parseRow("فیلتر", 12, 0, 0, 0) as ReminderSpecs.Parsed.Ok).spec
        // 3 months and 5,000 km from 40,000 give a dated spec, while kmOnly adds 60,000 to 40,000
        // for 100,000 in MILEAGE mode.
        val early = (ReminderSpecs.parseRow("روغن", 3, 5000, 40_000, 0) as ReminderSpecs.Parsed.Ok).spec
        val kmOnly = (ReminderSpecs.parseRow("تسمه", 0, 60_000, 40_000, 0) as ReminderSpecs.Parsed.Ok).spec
        assertEquals("MILEAGE" to 100_000L, kmOnly.mode to kmOnly.dueMileageKm)
        // early comes first because 3 months is sooner than 12; kmOnly has no date and keeps its
        // place after late.
        val specs = listOf(late, early, kmOnly)
        // The earliest dated reminder fills the record's own columns; the rest keep their order.
        assertEquals(early to listOf(late, kmOnly), ReminderSpecs.split(specs))
        // encode and decode round-trip the list, and text that is not JSON decodes to an empty
        // list.
        assertEquals(specs, ReminderSpecs.decode(ReminderSpecs.encode(specs)))
        assertTrue(ReminderSpecs.decode("not json").isEmpty())
        // A list holding only a mileage spec still yields a primary.
        assertNotNull(ReminderSpecs.pickPrimary(listOf(kmOnly)))
    }
}
