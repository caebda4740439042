/*
 * Drives the reception screens under Robolectric against the app's real database and checks the
 * database rows and the SMS that the shadow SmsManager records. setUp grants SEND_SMS and seeds
 * one customer with six vehicles, and tearDown closes the database. The first test follows one
 * reception from start to end: an appointment is converted, the reception is saved and texted,
 * then opened from the dashboard's active list, started, and marked ready. Its texts are compared
 * with IntakeMessageHelper's own builders. The second test fills the free quota with five
 * receptions and checks that the sixth screen refuses to save. The HostSms shadow splits long
 * texts, so the tests join the parts before comparing.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.Intent
import android.telephony.SmsManager
import android.view.View
import android.widget.TextView
import ir.dordabex.customermanager.TestSupport.app
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Receptions: from an appointment through the active list and the phases with their SMS, and the free quota. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RepairTest.HostSms::class])
class ReceptionsTest {
    /**
     * This is a getter rather than a stored value, so each use calls AppDatabase.getInstance again
     * instead of holding one instance across tests.
     */
    private val db get() = AppDatabase.getInstance(app)
    private var customerId = 0L
    /**
     * There are six vehicles: five fill the free quota and the sixth is the one refused. The first
     * test uses index 0 for a delivered reception and index 1 for the appointment.
     */
    private var vehicleIds = listOf<Long>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        runBlocking {
            customerId = db.customerDao().insert(Customer(name = "علی رضایی", phone = "09121234567"))
            // Each plate ends in the vehicle's own number from 1 to 6, so the six plates differ.
            vehicleIds = (1..6).map { db.vehicleDao().insert(Vehicle(customerId = customerId, model = "پژو 206", plateNumber = "12ب3451$it")) }
        }
    }

    @After
    fun tearDown() = TestSupport.closeDatabase()

    private fun intake(id: Long) = runBlocking { db.intakeDao().getById(id) }
    /**
     * The shadow keeps only the last multipart send. The tests compare its joined parts, because
     * HostSms cuts long text into 67-character pieces.
     */
    private fun lastSms() = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams

    @Test
    fun receptionFromAnAppointmentGoesFromTheActiveListThroughRepairToReadyWithItsSms() {
        // The repair center turns away a free plan (see RepairTest), so this flow starts on a paid
        // plan.
        TestSupport.makePaid()
        // A delivered reception, which the dashboard's active list leaves out.
        runBlocking { db.intakeDao().insert(Intake(customerId = customerId, vehicleId = vehicleIds[0], intakeDate = 1, status = "DELIVERED")) }
        // The appointment is set for now, and its reason should reach the reception form as its
        // complaints.
        val apptId = runBlocking {
            db.appointmentDao().insert(Appointment(customerId = customerId, vehicleId = vehicleIds[1], reason = "صدای ترمز",
                appointmentTime = System.currentTimeMillis()))
        }
        // The conversion button starts AddEditIntakeActivity, which openStarted then brings up
        // with the appointment's data.
        val appt = openScreen(AddEditAppointmentActivity::class.java, Intent().putExtra("appointment_id", apptId))
        appt.findViewById<View>(R.id.buttonConvertToIntake).performClick()
        val form = openStarted(AddEditIntakeActivity::class.java)
        assertEquals("صدای ترمز", form.findViewById<TextView>(R.id.editComplaints).text.toString())
        form.findViewById<View>(R.id.buttonSave).performClick()
        // After saving, a dialog asks whether to text the customer. The «ارسال پیامک» choice sends
        // the text.
        waitUntil("intake sms dialog") { dialogView("پذیرش ثبت شد") != null }
        tapDialog("ارسال پیامک")
        // The delivered reception inserted earlier has another status, so only the new row matches
        // RECEIVED. moveToFirst on an empty cursor would make getLong fail.
        val id = db.openHelper.readableDatabase.query("SELECT id FROM intakes WHERE status = 'RECEIVED'").use { it.moveToFirst(); it.getLong(0) }
        val saved = intake(id)!!
        assertEquals("RECEIVED", saved.status)
        assertEquals(apptId, saved.linkedAppointmentId)
        // Converting marks the appointment CONVERTED and links the reception back to it through
        // linkedAppointmentId.
        assertEquals("CONVERTED", runBlocking { db.appointmentDao().getById(apptId) }!!.status)
        val customer = runBlocking { db.customerDao().getById(customerId) }!!
        val vehicle = runBlocking { db.vehicleDao().getById(vehicleIds[1]) }!!
        // The expected text comes from the same helper the app uses, so this checks which message
        // was sent, not its wording.
        assertEquals(IntakeMessageHelper.buildIntakeMessage(app, customer, vehicle), lastSms().parts.joinToString(""))

        // Received → in progress: opened from the dashboard's active list, its phase button starts the repair.
        val list = fromDashboard(R.id.cardActiveIntakes, IntakeListActivity::class.java).findViewById<View>(R.id.recyclerViewIntakes)
        // The active list leaves out the delivered reception, so the customer's name shows up only
        // on the new row. The single() call below relies on that.
        waitUntil("active row") { texts(list).any { it.contains("علی رضایی") } }
        clickUp(views(list).single { it.id == R.id.textIntakeCustomer })
        val edit = openStarted(AddEditIntakeActivity::class.java)
        val next = edit.findViewById<TextView>(R.id.buttonNextPhase)
        // The label «شروع تعمیر» appears only once the reception has loaded in its RECEIVED phase,
        // so clicking earlier could act on nothing.
        waitUntil("loaded") { next.text.toString() == "شروع تعمیر" }
        next.performClick()
        // Starting the repair saves IN_PROGRESS, closes the form and opens the repair center.
        waitUntil("in progress") { intake(id)!!.status == "IN_PROGRESS" && edit.isFinishing }
        val repair = openStarted(RepairCenterActivity::class.java)
        // In progress → ready, texted to the customer.
        repair.findViewById<View>(R.id.buttonMarkReady).performClick()
        tapDialog("آماده تحویل")
        waitUntil("ready") { intake(id)!!.status == "READY" && repair.isFinishing }
        // The ready text goes to the customer's phone as it was stored in setUp.
        assertEquals("09121234567", lastSms().destinationAddress)
        assertEquals(IntakeMessageHelper.buildReadyMessage(app, customer, vehicle), lastSms().parts.joinToString(""))
    }

    @Test
    fun freePlanTakesFiveReceptionsAndRefusesTheSixth() {
        // Five receptions, one per vehicle, use up the free quota. Choosing «عدم ارسال» after each
        // save sends no SMS.
        for (v in vehicleIds.take(5)) {
            val form = openScreen(AddEditIntakeActivity::class.java, Intent().putExtra("customer_id", customerId).putExtra("preselect_vehicle_id", v))
            form.findViewById<View>(R.id.buttonSave).performClick()
            // tapDialog closes the previous round's dialog, but getLatestDialog can still return
            // it. The isShowing check makes the wait match only this round's dialog.
            waitUntil("saved for $v") { ShadowDialog.getLatestDialog().isShowing && dialogView("پذیرش ثبت شد") != null }
            tapDialog("عدم ارسال")
        }
        // The sixth form shows the quota dialog as soon as it opens, before anything is saved.
        val sixth = openScreen(AddEditIntakeActivity::class.java, Intent().putExtra("customer_id", customerId).putExtra("preselect_vehicle_id", vehicleIds[5]))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).any { it.startsWith("سهمیه آزمایشی ۵ پذیرش شما تمام شده") })
        dialog.dismiss()
        // Dismissing the quota dialog finishes the screen.
        waitUntil("closed") { sixth.isFinishing }
        // The count stays at five, so the refused sixth reception left no row.
        assertEquals(5, db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM intakes").use { it.moveToFirst(); it.getInt(0) })
    }
}
