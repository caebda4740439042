/*
 * Drives the customer screens end to end under Robolectric. Each test seeds rows straight through
 * the DAOs, opens activities with buildActivity, then taps views, picks rows in dialog lists and
 * checks the intents, toasts, SMS and notifications that result. The helpers share one flow: a tap
 * starts a screen, startedNext or openStarted takes the queued intent, and pick clicks a row in
 * whichever dialog showed last. Calls must therefore follow the order in which the app shows its
 * dialogs. The database comes from the app's singleton, and TestSupport closes it after every
 * test.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.MediaStore
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import ir.dordabex.customermanager.TestSupport.app
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 9: customers, vehicles, service records and caller ID, through the screens as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RepairTest.HostSms::class, RepairTest.HostPdfWriter::class])
class CustomersTest {
    /**
     * A getter rather than a stored value, so each use asks the singleton again instead of holding
     * one instance for the whole test object.
     */
    private val db get() = AppDatabase.getInstance(app)
    /**
     * One day in milliseconds, used to place visits and due dates relative to now.
     */
    private val day = MileagePredictor.DAY_MILLIS

    @After
    fun closeDatabase() = TestSupport.closeDatabase()

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners are
     * ready when this returns; the default intent carries no extras.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent = Intent(app, cls)): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Waits for a queued start, then takes it. nextStartedActivity removes the intent from the
     * queue while peek leaves it, so two calls read two different starts in the order they
     * happened.
     */
    private fun startedNext(): Intent {
        waitUntil("a screen started") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }
    /**
     * Blocking read of one record; it returns null once the record is deleted, which the delete
     * checks poll for.
     */
    private fun stored(id: Long) = runBlocking { db.serviceRecordDao().getById(id) }
    /**
     * Reads the whole stream behind a URI as text; the PDF checks only compare its start.
     */
    private fun pdfText(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }

    /** Taps the row [label] in the open dialog list (searched for first in long lists). */
    private fun pick(label: String, search: Boolean = false) {
        // Works on the dialog shown last, so each pick must come after the tap that opened that
        // dialog.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Typing the label into the search box narrows long lists before the rows are read.
        if (search) root.findViewById<EditText>(R.id.editDialogSearch).setText(label)
        val rv = root.findViewById<RecyclerView>(R.id.recyclerDialogItems)
        // Only rows present as children of the list are searched, and first() throws when none
        // shows the label, which fails the test.
        views(rv)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { label in texts(it) }.performClick()
        waitUntil { true }
    }

    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Presses the confirm button of the latest dialog; used for delete prompts and for closing the
     * multi-select fault list.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonDialogConfirm).performClick()

    /**
     * Inserts directly and returns the new row id, which later checks compare with intent extras.
     */
    private fun customer(name: String, phone: String) = runBlocking { db.customerDao().insert(Customer(name = name, phone = phone)) }

    private fun vehicle(customerId: Long, plate: String, model: String = "سمند") =
        runBlocking { db.vehicleDao().insert(Vehicle(customerId = customerId, model = model, plateNumber = plate)) }

    private fun profile(id: Long) =
        open(CustomerDetailActivity::class.java, Intent(app, CustomerDetailActivity::class.java).putExtra("customer_id", id))

    /**
     * Picks the model through the searchable dialog. When a plate is given, it splits the plate
     * with PlateHelper.parse and fills the letter spinner and the three number fields. An empty
     * plate returns early, so the vehicle is saved without one.
     */
    private fun fillVehicle(a: AddEditVehicleActivity, model: String, plate: String = "") {
        a.binding.buttonSelectModel.performClick()
        pick(model, search = true)
        if (plate.isEmpty()) return
        val p = PlateHelper.parse(plate)
        with(a.binding) {
            // The letter is chosen by its index in the plate_letters resource array.
            spinnerPlateLetter.setSelection(a.resources.getStringArray(R.array.plate_letters).indexOf(p.letter))
            editPlateTwoDigit.setText(p.twoDigit); editPlateThreeDigit.setText(p.threeDigit); editPlateCity.setText(p.cityCode)
        }
    }

    @Test
    fun wizardAddsACustomerWithTwoVehiclesRefusingAnEmptyNameAndATakenPhone() {
        // This customer already holds the phone typed later, so the second save attempt hits the
        // duplicate rule.
        val reza = customer("رضا", "09120000001")
        val list = open(MainActivity::class.java)
        tap(list, R.id.fabAddCustomer)
        val form = openStarted(AddEditCustomerActivity::class.java)
        form.binding.editPhone.setText("09125550000")
        form.binding.buttonSave.performClick()
        // A form with a phone but no name is refused with a toast, and nothing is saved.
        assertEquals("نام مشتری الزامی است", ShadowToast.getTextOfLatestToast())

        form.binding.editName.setText("مریم")
        form.binding.editPhone.setText("09120000001")
        // The warning shows while the phone is typed, before any save; saving anyway then opens a
        // dialog naming the current owner.
        waitUntil("live warning") { form.binding.textPhoneWarning.visibility == View.VISIBLE }
        form.binding.buttonSave.performClick()
        waitUntil("duplicate dialog") { dialogView("این شماره برای «رضا» ثبت شده است") != null }
        // Choosing to view the record opens the existing owner's profile and closes the form
        // instead of saving a second customer.
        pick("مشاهده پرونده")
        assertEquals(reza, startedNext().getLongExtra("customer_id", 0))
        assertTrue(form.isFinishing)

        tap(list, R.id.fabAddCustomer)
        val again = openStarted(AddEditCustomerActivity::class.java)
        // Saving a new customer leads straight on to the vehicle form.
        with(again.binding) { editName.setText("مریم"); editPhone.setText("09125550000"); buttonSave.performClick() }
        val first = openStarted(AddEditVehicleActivity::class.java)
        fillVehicle(first, "سمند", "12 ب 345 67")
        first.binding.buttonSave.performClick()
        // After a vehicle is saved, the next-step dialog offers choices; picking LATER lands on
        // the customer's profile.
        waitUntil("next step") { dialogView(NextStepDialog.LATER) != null }
        pick(NextStepDialog.LATER)

        val detail = openStarted(CustomerDetailActivity::class.java)
        tap(detail, R.id.buttonAddVehicle)
        val second = openStarted(AddEditVehicleActivity::class.java)
        // The second vehicle has a model only, so its plate is stored as an empty string.
        fillVehicle(second, "تارا")
        second.binding.buttonSave.performClick()
        waitUntil("second saved") { dialogView(NextStepDialog.LATER) != null }
        // Looked up by phone, because the wizard created this customer and its id is not known to
        // the test.
        val id = runBlocking { db.customerDao().findByPhone("09125550000") }!!.id
        val vehicles = runBlocking { db.vehicleDao().getForCustomerSync(id) }
        assertEquals(setOf("سمند" to "12 ب 345 67", "تارا" to ""), vehicles.map { it.model to it.plateNumber }.toSet())
    }

    @Test
    fun profileFromTheDashboardPickerShowsKmEstimateAndTimelineAndOpensTheAskedForm() {
        val id = customer("سارا", "09121111111")
        val v = vehicle(id, "12 ب 345 67")
        val now = System.currentTimeMillis()
        runBlocking {
            // Two visits 89 days apart with 4,500 km between them; the expected daily figure of 51
            // matches 4,500 / 89 ≈ 50.6, rounded.
            db.serviceRecordDao().insert(ServiceRecord(vehicleId = v, serviceType = "تعویض روغن", serviceDate = now - 90 * day, serviceOdometerKm = 40_000))
            db.serviceRecordDao().insert(ServiceRecord(vehicleId = v, serviceType = "تعویض لنت ترمز", serviceDate = now - day, serviceOdometerKm = 44_500))
        }
        val dashboard = openDashboard()
        // The picker lists the customers once the dashboard has loaded them.
        waitUntil("picker") {
            tap(dashboard, R.id.quickIntake)
            dialogView("سارا (09121111111)") != null
        }
        // Picking the customer first opens the profile and then the intake form the dashboard
        // asked for, in that order.
        pick("سارا (09121111111)")
        val detail = openStarted(CustomerDetailActivity::class.java)
        // Dashboard asked for an intake: its form opens over the profile.
        val asked = startedNext()
        // Target class and customer id are compared together as one pair.
        assertEquals(AddEditIntakeActivity::class.java.name to id, asked.component?.className to asked.getLongExtra("customer_id", 0))

        val rv = detail.findViewById<RecyclerView>(R.id.recyclerViewVehicles)
        waitUntil("estimate") { texts(rv).any { it.startsWith("سرویس معمول بعدی") } }
        // Figures appear in Persian digits with a Persian thousands separator, and the date is
        // formatted with PersianDateUtils.format as the screen formats it.
        assertTrue(texts(rv).containsAll(listOf("آخرین کیلومتر ثبت‌شده: ۴۴٬۵۰۰ — " + PersianDateUtils.format(now - day),
            "کارکرد تقریبی: روزی ۵۱ کیلومتر — برآورد از ۲ مراجعه در ۲ ماه")))
        assertTrue(texts(detail.findViewById(R.id.recyclerViewTimeline)).containsAll(listOf("تعویض روغن", "تعویض لنت ترمز")))
    }

    @Test
    fun customerIsEditedAndDeletedFromTheProfile() {
        val id = customer("علی", "09122222222")
        // A vehicle is added so the check after deletion can show it went with the customer.
        vehicle(id, "")
        val detail = profile(id)
        tap(detail, R.id.buttonEditCustomer)
        val edit = openStarted(AddEditCustomerActivity::class.java)
        // The form loads the stored customer asynchronously, so the test waits for the stored name
        // before editing it.
        waitUntil("filled") { edit.binding.editName.text.toString() == "علی" }
        with(edit.binding) { editName.setText("علی رضایی"); buttonSave.performClick() }
        waitUntil("updated") { edit.isFinishing }
        assertEquals("علی رضایی", runBlocking { db.customerDao().getById(id) }!!.name)

        tap(detail, R.id.buttonEditCustomer)
        val del = openStarted(AddEditCustomerActivity::class.java)
        waitUntil("filled") { del.binding.editName.text.toString().isNotEmpty() }
        // Delete asks first; confirm presses the prompt's confirm button.
        del.binding.buttonDelete.performClick()
        confirm()
        waitUntil("deleted") { runBlocking { db.customerDao().getById(id) } == null }
        // The customer's vehicles are removed along with the customer.
        assertTrue(runBlocking { db.vehicleDao().getForCustomerSync(id) }.isEmpty())
    }

    @Test
    fun vehiclePlateIsEditedAndATakenPlateOffersItsOwner() {
        // The first customer owns the plate typed later; the second customer's vehicle is the one
        // edited.
        val owner = customer("حسن", "09123333333")
        val taken = vehicle(owner, "12 ب 345 67")
        val id = customer("نادر", "09124444444")
        val mine = vehicle(id, "55 ج 111 22")
        val detail = profile(id)
        val rv = detail.findViewById<RecyclerView>(R.id.recyclerViewVehicles)
        waitUntil("vehicle row") { rv.adapter!!.itemCount == 1 }
        views(rv)
        // Tapping the vehicle row opens its edit form.
        rv.getChildAt(0).performClick()
        val edit = openStarted(AddEditVehicleActivity::class.java)
        // Waits for the stored plate to be split into the fields: 111 is the three-digit part of
        // "55 ج 111 22".
        waitUntil("plate filled") { edit.binding.editPlateThreeDigit.text.toString() == "111" }
        with(edit.binding) { editPlateThreeDigit.setText("999"); buttonSave.performClick() }
        waitUntil("updated") { edit.isFinishing }
        // Only the three-digit part changed, so 111 becomes 999 and the rest of the plate stays as
        // it was.
        assertEquals("55 ج 999 22", runBlocking { db.vehicleDao().getById(mine) }!!.plateNumber)

        tap(detail, R.id.buttonAddVehicle)
        val add = openStarted(AddEditVehicleActivity::class.java)
        // The taken plate is typed in Persian digits and must still match the plate stored with
        // Latin digits.
        fillVehicle(add, "سمند", "۱۲ ب ۳۴۵ ۶۷")
        waitUntil("warning") { add.binding.textPlateWarning.visibility == View.VISIBLE }
        assertTrue(add.binding.textPlateWarning.text.contains("حسن"))
        // Tapping the warning offers actions for the existing vehicle. Choosing intake opens the
        // intake form preset to the other owner's vehicle and closes this form.
        add.binding.textPlateWarning.performClick()
        pick("ثبت پذیرش برای این خودرو")
        val intake = startedNext()
        assertEquals(AddEditIntakeActivity::class.java.name to taken, intake.component?.className to intake.getLongExtra("preselect_vehicle_id", 0))
        assertTrue(add.isFinishing)
    }

    @Test
    fun serviceRecordWithItsReminderIsAddedEditedAndDeleted() {
        val id = customer("کاوه", "09125555555")
        val v = vehicle(id, "")
        val detail = profile(id)
        // Waits until the profile has loaded its vehicles before adding a record for one of them.
        waitUntil("vehicles") { detail.vehicleCache.isNotEmpty() }
        tap(detail, R.id.buttonAddHistoricalService)
        val add = openStarted(AddEditServiceActivity::class.java)
        tap(add, R.id.buttonSelectFaults)
        // Faults are chosen through two dialogs: first a category, then a service within it, then
        // the list is confirmed.
        waitUntil { dialogView("انتخاب رسته خدمات") != null }
        pick("مکانیک موتور")
        waitUntil { dialogView("مکانیک موتور") != null }
        pick("تعویض تسمه تایم")
        confirm()
        // Six months should put the due date more than 150 days ahead. Six months span roughly 180
        // days, so the bound leaves room for different month lengths.
        add.findViewById<EditText>(R.id.editReminderMonths).setText("6")
        tap(add, R.id.buttonSave)
        waitUntil("saved") { add.isFinishing }
        val saved = runBlocking { db.serviceRecordDao().getHistoryForCustomerSync(id) }.single()
        // A reminder given in months only is stored in DATE mode on the record's own columns.
        assertEquals(listOf(v, "تعویض تسمه تایم", "DATE", 6), listOf(saved.vehicleId, saved.serviceType, saved.reminderMode, saved.reminderMonths))
        assertTrue(saved.notifyEnabled && saved.dueDate > System.currentTimeMillis() + 150 * day)

        val timeline = detail.findViewById<RecyclerView>(R.id.recyclerViewTimeline)
        waitUntil("timeline") { timeline.adapter!!.itemCount == 1 }
        views(timeline)
        // Tapping the timeline row reopens the record for editing.
        timeline.getChildAt(0).performClick()
        val edit = openStarted(AddEditServiceActivity::class.java)
        val months = edit.findViewById<EditText>(R.id.editReminderMonths)
        waitUntil("filled") { months.text.toString() == "6" }
        months.setText("12")
        tap(edit, R.id.buttonSave)
        waitUntil("updated") { stored(saved.id)!!.reminderMonths == 12 }
        // Going from 6 to 12 months moves the due date about six months later, past the old due
        // date plus 150 days.
        assertTrue(stored(saved.id)!!.dueDate > saved.dueDate + 150 * day)

        // Reopens the form with the edit screen's intent, so it loads the same record again.
        val del = open(AddEditServiceActivity::class.java, edit.intent)
        waitUntil("loaded") { del.findViewById<EditText>(R.id.editReminderMonths).text.toString() == "12" }
        tap(del, R.id.buttonDelete)
        // Delete asks before removing anything; the prompt must be showing before confirm can
        // press it.
        waitUntil("asked") { ShadowDialog.getLatestDialog()?.isShowing == true }
        confirm()
        waitUntil("deleted") { stored(saved.id) == null }
        assertTrue(del.isFinishing)
    }

    @Test
    fun invoicePdfOfARecordIsWrittenOnlyWithInvoicingAndHandedToAViewer() {
        // Registers RepairTest.HostMedia under the MediaStore authority, so media-store URIs the
        // app writes can be read back through contentResolver.
        Robolectric.buildContentProvider(RepairTest.HostMedia::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        val id = customer("نیما", "09126666666")
        val recordId = runBlocking {
            db.serviceRecordDao().insert(ServiceRecord(vehicleId = vehicle(id, "12 ب 345 67"), serviceType = "تعویض تسمه تایم",
                serviceDate = System.currentTimeMillis(), amountPaid = 1_500_000))
        }
        // Opens the record in a fresh form each time, waits until the PDF button is visible, then
        // taps it.
        fun tapPdf() {
            val a = open(AddEditServiceActivity::class.java, Intent(app, AddEditServiceActivity::class.java)
                .putExtra("customer_id", id).putExtra("record_id", recordId))
            waitUntil("pdf button") { a.findViewById<View>(R.id.buttonHistoryInvoicePdf).visibility == View.VISIBLE }
            tap(a, R.id.buttonHistoryInvoicePdf)
        }
        // The started intent carries the viewer's intent under EXTRA_INTENT; its type must be PDF,
        // and its data URI is returned.
        fun viewed(): Uri {
            waitUntil("viewer") { shadowOf(app).peekNextStartedActivity() != null }
            val view = startedNext().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("application/pdf", view.type)
            return view.data!!
        }

        // Without invoicing, the tap opens an offer dialog and starts no activity.
        tapPdf()
        waitUntil("upgrade offered") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(shadowOf(app).peekNextStartedActivity())

        TestSupport.makePaid()
        tapPdf()
        val written = viewed()
        // The written URI is stored on the record as its invoice path.
        assertEquals(written.toString(), stored(recordId)!!.invoicePdfPath)
        assertTrue(pdfText(written).startsWith("%PDF"))

        // An invoice kept in the app's files (as a backup restores it) goes to the viewer through the FileProvider.
        val kept = File(app.filesDir, "invoices/f.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        // The record now points at a plain file path rather than a content URI.
        runBlocking { db.serviceRecordDao().update(stored(recordId)!!.copy(invoicePdfPath = kept.path)) }
        tapPdf()
        val shared = viewed()
        assertEquals("ir.dordabex.customermanager.fileprovider", shared.authority)
        assertEquals("%PDF-1.4", pdfText(shared))
    }

    @Test
    fun workshopLocationAndBankCardAreSentBySms() {
        // SEND_SMS is granted, so the profile sends directly through SmsManager.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        WorkshopPrefs.saveWorkshopInfo(app, "تعمیرگاه آسا", "", "", "", "", "خیابان آزادی", "https://maps.example/x")
        // The IBAN is IR followed by 24 ones; the card row and the message show it grouped as
        // IR1111 followed by five groups of four.
        WorkshopPrefs.saveBankInfo(app, "6037991234567890", "کریمی", "", "", "IR" + "1".repeat(24), "")
        val detail = profile(customer("زهرا", "09127777777"))
        waitUntil("loaded") { "زهرا" in texts(detail.window.decorView) }
        // The shadow keeps only the last multipart send, and its parts are joined to compare the
        // whole text.
        val sms = shadowOf(SmsManager.getDefault())
        tap(detail, R.id.buttonSendLocation)
        assertEquals("09127777777", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("زهرا گرامی،\nموقعیت تعمیرگاه آسا:\nخیابان آزادی\nhttps://maps.example/x",
            sms.lastSentMultipartTextMessageParams.parts.joinToString(""))

        tap(detail, R.id.buttonSendCard)
        // The card row shows the card label with the holder, then the card number and the grouped
        // IBAN on separate lines.
        pick("کارت 1 — کریمی\n6037991234567890\nIR1111 1111 1111 1111 1111 1111")
        assertTrue(sms.lastSentMultipartTextMessageParams.parts.joinToString("")
            .contains("شماره کارت: 6037991234567890 - کریمی\nشبا: IR1111 1111 1111 1111 1111 1111\n"))
        assertEquals("اطلاعات کارت 1 ارسال شد", ShadowToast.getTextOfLatestToast())
    }

    /** An incoming call as the system hands it to the bound screening service; returns once it let the call through. */
    private fun ring(number: String) {
        // A new service instance is built for each ring, and onBind with SERVICE_INTERFACE returns
        // the binder the system would receive.
        val service = Robolectric.buildService(AsaCallScreeningService::class.java).create().get()
        val call = ParcelableCall.ParcelableCallBuilder().setId("call-$number").setState(Call.STATE_RINGING)
            .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .createParcelableCall()
        // Stays null until the service answers; waitUntil polls it.
        var allowed: Boolean? = null
        ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
            .screenCall(object : ICallScreeningAdapter.Stub() {
                override fun onScreeningResponse(id: String, c: ComponentName, r: CallScreeningService.ParcelableCallResponse) {
                    // Counts as allowed only when the response neither disallows nor rejects the
                    // call; the assertion below requires every screened call here to ring through.
                    allowed = !r.shouldDisallowCall() && !r.shouldRejectCall()
                }
            }, call)
        waitUntil("screened") { allowed != null }
        assertTrue(allowed!!)
    }

    @Test
    fun callerIdCardAndNotificationForKnownAndUnknownNumbersBehindTheFeature() {
        val id = customer("مهدی", "09128888888")
        vehicle(id, "12 ب 345 67")
        // The caller-ID setting is on from the start, yet nothing is posted until the paid feature
        // is present.
        CallScreeningPrefs.setEnabled(app, true)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Without the feature a call rings as it is.
        ring("+989128888888")
        assertTrue(nm.allNotifications.isEmpty())

        TestSupport.makePaid()
        ring("+989128888888")
        // Notification 3101 is the ringing card; its title and text are read from the standard
        // notification extras.
        val ringing = nm.getNotification(3101)
        assertEquals("تماس از مهدی", ringing.extras.getString("android.title"))
        // The text joins model and plate, with the plate in Persian digits and a word placed
        // between the three-digit part and the city code.
        assertEquals("سمند — ۱۲ ب ۳۴۵ ایران ۶۷", ringing.extras.getString("android.text"))
        // The card opens from the intent saved in the notification's PendingIntent; the test waits
        // until its primary button has a click listener.
        val known = open(CallerIdActivity::class.java, shadowOf(ringing.contentIntent).savedIntent)
        waitUntil("card") { known.findViewById<TextView>(R.id.buttonPrimary).hasOnClickListeners() }
        tap(known, R.id.buttonPrimary)
        assertEquals(id, startedNext().getLongExtra("customer_id", 0))

        // The call ends unanswered: the phone-state broadcast replaces the prompt with a missed-call note.
        ring("+989128888888")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        waitUntil("after call") { nm.getNotification(3102) != null }
        assertEquals("تماس بی‌پاسخ از مهدی", nm.getNotification(3102).extras.getString("android.title"))

        // An unknown local number still rings through and reuses id 3101, now with a single action
        // to add a customer.
        ring("09129999999")
        val unknown = nm.getNotification(3101)
        assertEquals("تماس ورودی", unknown.extras.getString("android.title"))
        assertEquals("ثبت مشتری", unknown.actions.single().title)
        val stranger = open(CallerIdActivity::class.java, shadowOf(unknown.contentIntent).savedIntent)
        assertEquals("شماره ناشناس", stranger.findViewById<TextView>(R.id.textName).text)
        // On an unknown card, the primary button opens the new-customer form with the calling
        // number filled in.
        tap(stranger, R.id.buttonPrimary)
        assertEquals("09129999999", openStarted(AddEditCustomerActivity::class.java).binding.editPhone.text.toString())
    }
}
