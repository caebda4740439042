package ir.dordabex.customermanager

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import ir.dordabex.customermanager.TestSupport.app
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** Appointments: the form with its SMS and alarms, the reminder alarm and boot, the day views. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RepairTest.HostSms::class])
class AppointmentsTest {
    private val db get() = AppDatabase.getInstance(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val day = 24L * 3_600_000
    private var customerId = 0L
    private var vehicleId = 0L

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        runBlocking {
            customerId = db.customerDao().insert(Customer(name = "علی رضایی", phone = "09121234567"))
            vehicleId = db.vehicleDao().insert(Vehicle(customerId = customerId, model = "پژو 206"))
        }
    }

    @After
    fun tearDown() = TestSupport.closeDatabase()

    private fun editor(id: Long) = openScreen(AddEditAppointmentActivity::class.java, Intent().putExtra("appointment_id", id))


    /** Sets the open date picker to [time] and confirms it, keeping a holiday if asked. */
    private fun pickDate(time: Long) {
        val pickers = views(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<NumberPicker>()
        val c = Calendar.getInstance().apply { timeInMillis = time }
        val j = PersianDateUtils.gregorianToJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        pickers[2].value = j.year; pickers[1].value = j.month; pickers[0].value = j.day
        tapDialog("تایید")
        if (dialogView("بله، ثبت شود") != null) tapDialog("بله، ثبت شود")
    }

    private fun appointment(time: Long, reason: String = "تعویض روغن", status: String = "REGISTERED", cid: Long = customerId) = runBlocking {
        db.appointmentDao().insert(Appointment(customerId = cid, vehicleId = vehicleId, reason = reason,
            appointmentTime = time, status = status, reminderOption = "DAY_BEFORE"))
    }

    private fun stored(id: Long) = runBlocking { db.appointmentDao().getById(id) }

    /** Local midnight today plus [days] days and [hour] hours. */
    private fun at(days: Int, hour: Int) = AppointmentDayStrip.addDays(AppointmentDayStrip.startOfDay(System.currentTimeMillis()), days) + hour * 3_600_000L

    @Test
    fun appointmentAddedTextedEditedRescheduledCancelledAndDeleted() {
        // Add from the customer's profile: tomorrow from the form's day strip, with the day-before reminder.
        openScreen(CustomerDetailActivity::class.java, Intent().putExtra("customer_id", customerId))
            .findViewById<View>(R.id.buttonAddAppointment).performClick()
        val form = openStarted(AddEditAppointmentActivity::class.java)
        val strip = (views(form.window.decorView).filterIsInstance<HorizontalScrollView>().first().getChildAt(0) as ViewGroup)
        clickUp((strip.getChildAt(8) as ViewGroup).getChildAt(0))
        form.findViewById<EditText>(R.id.editReason).setText("صدای ترمز")
        form.findViewById<Spinner>(R.id.spinnerReminder).setSelection(AppointmentReminderOption.DAY_BEFORE.ordinal)
        form.findViewById<View>(R.id.buttonSave).performClick()
        waitUntil("sms dialog") { dialogView("نوبت ثبت شد") != null }
        tapDialog("ارسال پیامک")
        assertTrue(form.isFinishing)
        val added = stored(db.openHelper.readableDatabase.query("SELECT id FROM appointments").use { it.moveToFirst(); it.getLong(0) })!!
        assertEquals("صدای ترمز", added.reason)
        assertEquals(at(1, 0), AppointmentDayStrip.startOfDay(added.appointmentTime))
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("09121234567", sms.destinationAddress)
        assertEquals(AppointmentMessageHelper.buildConfirmationMessage(app, runBlocking { db.customerDao().getById(customerId)!! }, added),
            sms.parts.joinToString(""))
        assertEquals(AppointmentSmsRules.Status.SENT, AppointmentSmsLog.get(app, added.syncId)!!.status)
        assertEquals(1, alarms.scheduledAlarms.size)

        // Edit: the SMS log shows; a new reason and a day later move the alarm with it.
        var edit = editor(added.id)
        val entry = AppointmentSmsLog.get(app, added.syncId)
        assertEquals(AppointmentSmsRules.text(entry, PersianDateUtils.formatWithTime(entry!!.at)),
            edit.findViewById<TextView>(R.id.textSmsStatus).text.toString())
        edit.findViewById<EditText>(R.id.editReason).setText("صدای ترمز جلو")
        edit.findViewById<View>(R.id.buttonDate).performClick()
        pickDate(added.appointmentTime + day)
        edit.findViewById<View>(R.id.buttonSave).performClick()
        waitUntil("saved") { edit.isFinishing }
        val moved = stored(added.id)!!
        assertEquals("صدای ترمز جلو", moved.reason)
        // The picker keeps the hour and minute.
        assertEquals((added.appointmentTime + day) / 60_000 * 60_000, moved.appointmentTime)
        assertEquals(AppointmentReminderScheduler.dayBeforeTrigger(moved.appointmentTime, System.currentTimeMillis()),
            alarms.scheduledAlarms.single().triggerAtTime)

        // Cancel, then delete through the status menu.
        edit = editor(added.id)
        edit.findViewById<View>(R.id.buttonAppointmentStatus).performClick()
        tapDialog("لغو نوبت (مشتری خبر داد)")
        waitUntil("canceled") { stored(added.id)!!.status == "CANCELED" && edit.isFinishing }
        edit = editor(added.id)
        edit.findViewById<View>(R.id.buttonAppointmentStatus).performClick()
        tapDialog("حذف نوبت")
        tapDialog("بله")
        waitUntil("deleted") { stored(added.id) == null }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun reminderAlarmIsReArmedAfterBootFiresAndTexts() {
        ReminderPrefs.setAutoSendEnabled(app, true)
        val id = appointment(at(1, 10))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("re-armed") { alarms.scheduledAlarms.size == 1 }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AppointmentReminderScheduler.dayBeforeTrigger(at(1, 10), System.currentTimeMillis()), alarm.triggerAtTime)

        alarms.fireAlarm(alarm)
        waitUntil("sent") { stored(id)!!.dayBeforeReminderSent }
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("09121234567", sms.destinationAddress)
        assertEquals(AppointmentMessageHelper.buildReminderMessage(app, runBlocking { db.customerDao().getById(customerId)!! }, stored(id)!!),
            sms.parts.joinToString(""))
    }

    @Test
    fun todaysScheduleAndTheAppointmentsTabWithItsDayStrip() {
        val other = runBlocking { db.customerDao().insert(Customer(name = "مینا کاظمی", phone = "09351112233")) }
        val late = runBlocking { db.customerDao().insert(Customer(name = "حسن موسوی", phone = "09135556677")) }
        val today = appointment(at(0, 23) - 60_000)
        appointment(at(1, 11), cid = other)
        val past = appointment(at(-1, 9), cid = late)

        val schedule = fromDashboard(R.id.cardTodayAppointments, TodayScheduleActivity::class.java)
        waitUntil("today") { texts(schedule.window.decorView).any { it.startsWith("علی رضایی") } }
        schedule.findViewById<View>(R.id.buttonPickDate).performClick()
        pickDate(at(1, 0))
        waitUntil("tomorrow") { texts(schedule.window.decorView).any { it.startsWith("مینا کاظمی") } }
        assertFalse(texts(schedule.window.decorView).any { it.startsWith("علی رضایی") })

        val tab = openScreen(AppointmentsListActivity::class.java)
        val todayList = tab.findViewById<ViewGroup>(R.id.recyclerViewToday)
        waitUntil("tab lists") { texts(todayList).any { it.startsWith("علی رضایی") } &&
            texts(tab.findViewById(R.id.recyclerViewUpcoming)).any { it.startsWith("مینا کاظمی") } }
        clickUp(rowOf(todayList, "علی رضایی"))
        assertEquals(today, shadowOf(tab).nextStartedActivity.getLongExtra("appointment_id", 0))
        // The strip's card for tomorrow swaps the day list.
        val strip = tab.findViewById<ViewGroup>(R.id.layoutDayStrip).getChildAt(0) as HorizontalScrollView
        ((strip.getChildAt(0) as ViewGroup).getChildAt(8) as ViewGroup).getChildAt(0).performClick()
        waitUntil("strip day") { texts(todayList).any { it.startsWith("مینا کاظمی") } }
        assertEquals("نوبت‌های " + PersianDateUtils.formatWithDayName(at(1, 0)), tab.findViewById<TextView>(R.id.textDayHeader).text.toString())
        // An open appointment from yesterday asks whether the customer came.
        tab.findViewById<View>(R.id.buttonToggleArchive).performClick()
        val pastList = tab.findViewById<ViewGroup>(R.id.recyclerViewPast)
        waitUntil("archive") { texts(pastList).any { it.startsWith("حسن موسوی") } }
        clickUp(rowOf(pastList, "حسن موسوی"))
        assertTrue(dialogView("این نوبت گذشته؛ مشتری آمد؟") != null)
        tapDialog("مشتری نیامد")
        waitUntil("no-show") { stored(past)!!.status == "NO_SHOW" }
        assertNull(shadowOf(tab).nextStartedActivity)
    }

    @Test
    fun dayBeforeReminderWaitsOutTheNightAndIsDroppedWhenTooLate() {
        val tue10 = at(1, 10)
        val mon = at(0, 0)
        assertEquals(mon + 18 * 3_600_000L, AppointmentReminderScheduler.dayBeforeTrigger(tue10, mon + 8 * 3_600_000L))
        assertEquals(mon + 19 * 3_600_000L + 1_000, AppointmentReminderScheduler.dayBeforeTrigger(tue10, mon + 19 * 3_600_000L))
        assertEquals(at(1, 9), AppointmentReminderScheduler.dayBeforeTrigger(tue10, mon + 22 * 3_600_000L))
        assertEquals(at(1, 9), AppointmentReminderScheduler.dayBeforeTrigger(tue10, at(1, 2)))
        assertNull(AppointmentReminderScheduler.dayBeforeTrigger(at(1, 8), mon + 22 * 3_600_000L))
    }
}
