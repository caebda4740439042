/*
 * Tests service reminders through the app's screens and its ReminderWorker against a fresh
 * database. record seeds a customer, a vehicle and an oil change whose reminder falls due at a
 * given time, and sent reads back the record's reminderSent flag. The screen test sorts records
 * into today, this week and overdue, then bulk-texts the overdue group. The worker test sets the
 * default time zone so that the present moment falls in the sending hours. It then runs the worker
 * twice from Settings, first without and then with SMS permission, and checks the notification and
 * the text. tearDown restores the saved zone and closes the database. The other tests cover bulk
 * SMS to chosen customers and the bounds of the send window.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.app.NotificationManager
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.dordabex.customermanager.TestSupport.app
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.waitUntil
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Service reminders: the due lists and their bulk send, the daily worker, and bulk SMS to customers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RepairTest.HostSms::class])
class RemindersTest {
    /**
     * A getter, so each use asks AppDatabase.getInstance again rather than keeping one instance.
     */
    private val db get() = AppDatabase.getInstance(app)
    /**
     * This is one day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24L * 3_600_000
    /**
     * The zone is captured when the test instance is built, before any test changes it, and
     * tearDown puts it back so later tests see the real zone.
     */
    private val zone: TimeZone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TestSupport.closeDatabase()
        TimeZone.setDefault(zone)
    }

    /** A customer with a vehicle and an oil change whose reminder falls due at [due]. */
    private fun record(name: String, phone: String, due: Long): Long = runBlocking {
        // The service date is set 180 days before the due date, with a 6-month interval and the
        // DATE mode, so only the due date decides when the reminder falls due. The function
        // returns the service record's id.
        val c = db.customerDao().insert(Customer(name = name, phone = phone))
        val v = db.vehicleDao().insert(Vehicle(customerId = c, model = "پراید"))
        db.serviceRecordDao().insert(ServiceRecord(vehicleId = v, serviceType = "تعویض روغن", serviceDate = due - 180 * day,
            reminderMonths = 6, dueDate = due, reminderMode = "DATE"))
    }

    private fun sent(id: Long) = runBlocking { db.serviceRecordDao().getById(id) }!!.reminderSent
    private fun lastSms() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    @Test
    fun remindersScreenListsDueWeekAndOverdueAndSendsInBulk() {
        TestSupport.makePaid()
        // Times are taken from the start of today so each record lands in one list. Noon today is
        // due today; three days on at noon falls within the week; five days before today is
        // overdue.
        val start = AppointmentDayStrip.startOfDay(System.currentTimeMillis())
        record("علی رضایی", "09121234567", start + 12 * 3_600_000L)
        record("مینا کاظمی", "09351112233", start + 3 * day + 12 * 3_600_000L)
        val overdue = record("حسن موسوی", "09135556677", start - 5 * day)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)

        // The Reminders screen is reached through the dashboard's due-services card, as a user
        // would reach it.
        val screen = fromDashboard(R.id.cardTodayDueServices, RemindersActivity::class.java)
        waitUntil("lists") {
            texts(screen.findViewById(R.id.recyclerViewToday)).contains("علی رضایی") &&
                texts(screen.findViewById(R.id.recyclerViewWeek)).contains("مینا کاظمی") &&
                texts(screen.findViewById(R.id.recyclerViewOverdue)).contains("حسن موسوی")
        }
        // Only the overdue group is sent, so the toast below reports one person.
        screen.findViewById<View>(R.id.buttonSendOverdue).performClick()
        tapDialog("تأیید")
        // The screen reports the count once the loop is through.
        waitUntil("sent") { ShadowToast.getTextOfLatestToast() == "پیامک برای 1 نفر ارسال شد" }
        // A successful send sets reminderSent on that record, and the text goes to its customer's
        // phone.
        assertTrue(sent(overdue))
        assertEquals("09135556677", lastSms().destinationAddress)
    }

    @Test
    fun reminderWorkerTextsDueRemindersOrNotifiesWithoutSmsPermission() {
        // The worker sends only between 09:00 and 21:00 on working days: the device's zone is put
        // where it is now around noon on a working day (an offset of up to four days either way).
        val now = System.currentTimeMillis()
        // Offsets run from −96 to +96 hours. Calendar.getInstance reads the default zone just set,
        // so HOUR_OF_DAY gives local time there. For example, at 03:00 UTC the zone GMT8 reads 11.
        // The first zone whose hour is between 11 and 18 and whose day is not a holiday is kept.
        // Because the span covers several days, a working day can be found; if none were, first
        // would throw.
        val zoneAtNoon = (-96..96).map { SimpleTimeZone(it * 3_600_000, "GMT$it") }.first { z ->
            TimeZone.setDefault(z)
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY) in 11..18 && !HolidayCalendar.infoFor(app, now).isHoliday
        }
        // Setting the default again makes the choice explicit, since the search left the default
        // at whichever zone it tested last.
        TimeZone.setDefault(zoneAtNoon)
        // The app schedules the daily run at its start.
        val daily = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder_daily").get()
        assertEquals(WorkInfo.State.ENQUEUED, daily.single().state)

        ReminderPrefs.setAutoSendEnabled(app, true)
        // This reminder fell due two days ago, so a run inside the window should text it.
        val id = record("علی رضایی", "09121234567", now - 2 * day)
        // Recorded today at 50,000 km for 6 months / 10,000 km: due neither by date nor by mileage, it waits.
        val notYet = runBlocking {
            val c = db.customerDao().insert(Customer(name = "مینا کاظمی", phone = "09351112233"))
            val v = db.vehicleDao().insert(Vehicle(customerId = c, model = "پژو ۲۰۶", currentMileage = 50_000))
            db.serviceRecordDao().insert(ServiceRecord(vehicleId = v, serviceType = "تعویض روغن", serviceDate = now,
                serviceOdometerKm = 50_000, reminderMonths = 6, dueDate = now + 182 * day, dueMileageKm = 60_000,
                reminderMode = "DATE_AND_MILEAGE"))
        }
        // Each long click on the version text in Settings asks for one worker run, and the wait
        // below counts two such runs.
        val settings = openScreen(SettingsActivity::class.java)
        val version = settings.findViewById<View>(R.id.textAppVersion)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        version.performLongClick()
        // Without SEND_SMS the run posts a notification instead. It leaves the reminder unsent and
        // sends no SMS at all.
        waitUntil("notified") { notifications.getNotification(NotificationHelper.NOTIFICATION_ID) != null }
        assertFalse(sent(id))
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        version.performLongClick()
        // Runs are found by the worker class's tag, and waiting for two SUCCEEDED runs means the
        // second run has finished before the flags are read.
        waitUntil("texted") {
            // Both runs asked from Settings have ended (the daily run stays enqueued).
            WorkManager.getInstance(app).getWorkInfosByTag(ReminderWorker::class.java.name).get()
                .count { it.state == WorkInfo.State.SUCCEEDED } == 2
        }
        assertTrue(sent(id))
        // The not-yet-due record stays unsent even when SMS is allowed.
        assertFalse(sent(notYet))
        assertEquals("09121234567", lastSms().destinationAddress)
        assertTrue(lastSms().parts.joinToString("").isNotBlank())
    }

    @Test
    fun bulkSmsFromTheDashboardGoesToTheSelectedCustomers() {
        // There are three customers, of whom two are picked, so the counter and the toast both
        // read two people.
        val names = listOf("علی رضایی" to "09121234567", "مینا کاظمی" to "09351112233", "حسن موسوی" to "09135556677")
        runBlocking { names.forEach { (n, p) -> db.customerDao().insert(Customer(name = n, phone = p)) } }
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val screen = fromDashboard(R.id.cardBulkSms, SendSmsActivity::class.java)
        val list = screen.findViewById<View>(R.id.recyclerViewSelect)
        waitUntil("customers") { texts(list).containsAll(names.map { it.first }) }
        // Picking two rows leaves the third customer out of the send.
        clickUp(rowOf(list, "علی رضایی"))
        clickUp(rowOf(list, "حسن موسوی"))
        screen.findViewById<EditText>(R.id.editMessage).setText("تخفیف ویژهٔ تعویض روغن تا آخر هفته")
        assertTrue(screen.findViewById<TextView>(R.id.textSmsParts).text.contains("برای 2 نفر"))
        screen.findViewById<View>(R.id.buttonSendSms).performClick()
        tapDialog("تأیید")
        // The toast is read right after confirming, with no wait.
        assertEquals("پیامک برای 2 نفر ارسال شد", ShadowToast.getTextOfLatestToast())
        // The test does not fix the sending order, so the last text may have gone to either picked
        // phone.
        assertTrue(lastSms().destinationAddress in setOf("09121234567", "09135556677"))
        assertEquals("تخفیف ویژهٔ تعویض روغن تا آخر هفته", lastSms().parts.joinToString(""))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun sendWindowRunsFromNineToBeforeNine() {
        // Today's date in the default zone at hour h and minute m; seconds and milliseconds keep
        // their current values.
        fun at(h: Int, m: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }.timeInMillis
        // The window includes 09:00 and ends before 21:00. So 8:59 is out, 9:00 and 20:59 are in,
        // and 21:00 is out.
        assertFalse(ReminderSchedule.isWithinSendWindow(at(8, 59)))
        assertTrue(ReminderSchedule.isWithinSendWindow(at(9, 0)))
        assertTrue(ReminderSchedule.isWithinSendWindow(at(20, 59)))
        assertFalse(ReminderSchedule.isWithinSendWindow(at(21, 0)))
    }
}
