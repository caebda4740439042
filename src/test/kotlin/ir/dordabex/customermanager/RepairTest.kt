/*
 * Tests the repair center, ready delivery, the invoice PDF, photos, warning sign-offs, and
 * reopening and deleting a reception, all through the app's activities against a fresh database.
 * Each test seeds one customer and vehicle, inserts a reception in a chosen status, opens a screen
 * directly or from the dashboard feed, and then works its dialogs. The helpers confirm, pick and
 * open run the main looper idle after each step, so posted UI work has finished before anything is
 * checked. Three host pieces make the device parts work on this machine: HostSms splits texts,
 * HostPdfWriter replaces the native PDF calls, and HostMedia backs MediaStore inserts with plain
 * files. setUp registers HostMedia, and the two shadows are set in the class's Config.
 */
package ir.dordabex.customermanager

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.telephony.SmsManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import ir.dordabex.customermanager.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Repair center, ready delivery, invoice, photos, warning acknowledgements, reopen and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RepairTest.HostSms::class, RepairTest.HostPdfWriter::class])
class RepairTest {
    /** The host has no SMS service behind divideMessage; long text goes in 67-character UCS-2 parts. */
    @Implements(SmsManager::class)
    class HostSms : ShadowSmsManager() {
        /**
         * The text is split every 67 characters, so a 150-character message gives parts of 67, 67
         * and 16. Joining the parts returns the original text.
         */
        @Implementation
        fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(67))
    }

    /** The host has no native PDF writer: pages draw on bitmaps, and the file gets a bare PDF body. */
    @Implements(PdfDocument::class)
    class HostPdfWriter {
        /**
         * The document handle is a fixed 1. Finishing a page and closing the document do nothing.
         */
        @Implementation fun nativeCreateDocument(): Long = 1L
        @Implementation fun nativeFinishPage(doc: Long) {}
        @Implementation fun nativeClose(doc: Long) {}
        /**
         * Writing the document writes only a minimal PDF header and end marker, so the invoice
         * file exists and is not empty.
         */
        @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
        companion object {
            // Every started page's canvas is added to this list, which keeps it referenced for the
            // rest of the process.
            private val pages = mutableListOf<Canvas>()
            // JvmStatic puts the method on the class itself, where a static native can be matched.
            @JvmStatic @Implementation
            fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long {
                val canvas = Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).also { pages += it }
                // The method returns the new bitmap canvas's own native handle, read by reflection
                // from BaseCanvas's mNativeCanvasWrapper, as the page's canvas handle.
                return Class.forName("android.graphics.BaseCanvas").getDeclaredField("mNativeCanvasWrapper")
                    .apply { isAccessible = true }.getLong(canvas)
            }
        }
    }

    /** MediaStore's Downloads on this machine: inserted documents are files in a folder. */
    class HostMedia : ContentProvider() {
        /**
         * Files go under cacheDir/downloads. The folder is created on every access, so it exists
         * whichever method runs first.
         */
        private val dir get() = File(context!!.cacheDir, "downloads").apply { mkdirs() }
        override fun onCreate() = true
        /**
         * No row is stored. The returned Uri ends in the display name, and openFile later maps
         * that last segment to a file in the folder.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Nothing can be queried, so any query returns null.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri) = "application/pdf"
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Boolean.compareTo(false) gives 1 when the file was deleted and 0 when not, which serves
         * as the deleted-row count.
         */
        override fun delete(u: Uri, s: String?, a: Array<String>?) = File(dir, u.lastPathSegment!!).delete().compareTo(false)
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)
    /**
     * These ids are set by setUp, and every reception in a test points at this customer and
     * vehicle.
     */
    private var customerId = 0L
    private var vehicleId = 0L

    /** Tests begin behind the repair-operations check. */
    @Before
    fun setUp() {
        // Tests start on a paid plan. The free-plan test undoes this by clearing the licence
        // preferences.
        TestSupport.makePaid()
        // A phone that sends SMS.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Registering HostMedia under MediaStore's authority sends the app's MediaStore inserts
        // and writes to files in the cache folder.
        Robolectric.buildContentProvider(HostMedia::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        runBlocking {
            customerId = db.customerDao().insert(Customer(name = "علی رضایی", phone = "09121234567"))
            vehicleId = db.vehicleDao().insert(Vehicle(customerId = customerId, model = "پژو 206", plateNumber = "12ب34511"))
        }
    }

    /** The app's database is a process-wide singleton; each test starts with its own file. */
    @After
    fun closeDatabase() = TestSupport.closeDatabase()

    /**
     * This runs every task posted to the main looper, so that UI work queued by a click is done.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The reception is dated now with 52,000 km on the meter. extra may change fields before the
     * insert, and the copy takes the id that the DAO returns.
     */
    private fun intake(status: String, extra: (Intake) -> Intake = { it }): Intake = runBlocking {
        val i = extra(Intake(customerId = customerId, vehicleId = vehicleId, intakeDate = System.currentTimeMillis(),
            currentMileage = 52_000, status = status))
        i.copy(id = db.intakeDao().insert(i))
    }

    private fun stored(id: Long) = runBlocking { db.intakeDao().getById(id) }

    /**
     * The intake id is passed the way the app reads it, as intake_id. setup() drives the screen
     * through create, start and resume before the looper is idled.
     */
    private inline fun <reified A : Activity> open(intakeId: Long): A =
        Robolectric.buildActivity(A::class.java, Intent(app, A::class.java).putExtra("intake_id", intakeId))
            .setup().get().also { idle() }

    /** The reception's row on the dashboard: its status opens the screen for where the reception stands. */
    private fun <A : AppCompatActivity> fromFeed(cls: Class<A>): A {
        // The feed lists the test's single reception. Clicking its status opens the screen for
        // that status, which openStarted then brings up.
        val feed = openDashboard().findViewById<View>(R.id.recyclerViewFeed)
        waitUntil("feed row") { TestSupport.views(feed).any { it.id == R.id.textStatus } }
        TestSupport.views(feed).first { it.id == R.id.textStatus }.performClick()
        return openStarted(cls)
    }

    /**
     * This fails at once if no dialog has been shown yet, so waits for a dialog come before
     * calling it.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()!!

    /**
     * Collects the view and all of its descendants depth-first, the view itself first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun Dialog.edit(hint: String): EditText = TestSupport.field(window!!.decorView, hint)

    /**
     * Taps the confirm button, then idles so that the save or next dialog it posts has run.
     */
    private fun Dialog.confirm() { findViewById<View>(R.id.buttonDialogConfirm).performClick(); idle() }

    /** Picks [label] in a GlassDialog list, as a tap on its row. */
    private fun Dialog.pick(label: String) {
        // A RecyclerView creates its rows only on layout. The measure and layout at 1000 × 4000 px
        // let the rows up to that height exist, so they can be matched by label.
        val rv = findViewById<RecyclerView>(R.id.recyclerDialogItems)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 4000)
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textRowLabel).text.toString() == label }.performClick()
        idle()
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    @Test
    fun freePlanIsTurnedAwayFromTheRepairCenter() {
        // Clearing the licence preferences undoes makePaid, which leaves a free plan.
        app.getSharedPreferences("garageos_license", 0).edit().clear().commit()
        intake("IN_PROGRESS")
        // On a free plan the repair center finishes as soon as it opens.
        assertTrue(fromFeed(RepairCenterActivity::class.java).isFinishing)
    }

    @Test
    fun operationWithItsSignedWarningPartAndCostAddUpInTheTotals() {
        grant(android.Manifest.permission.SEND_SMS)
        // The warning is keyed to the same service title that is picked below, so choosing that
        // service brings up the warning.
        runBlocking { db.warningDao().upsert(ServiceWarning("تعویض تسمه تایم", "هشدار تسمه", "تسمه کهنه ممکن است پاره شود")) }
        val i = intake("IN_PROGRESS")
        val activity = open<RepairCenterActivity>(i.id)

        activity.findViewById<View>(R.id.buttonAddOperation).performClick()
        waitUntil("operation list") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The search text filters the service list down so that pick can find the row.
        dialog().findViewById<EditText>(R.id.editDialogSearch).setText("تعویض تسمه تایم")
        dialog().pick("تعویض تسمه تایم")
        // The service's warning is signed, kept and texted to the customer before the operation's form opens.
        waitUntil("warning shown") { views(dialog().window!!.decorView).any { it is SignaturePadView } }
        val pad = views(dialog().window!!.decorView).filterIsInstance<SignaturePadView>().single()
        // The pad is given a 400 × 160 size, then one stroke: down at (10,10), eight moves
        // reaching (170,90), and up at (200,100), so it holds ink.
        pad.layout(0, 0, 400, 160)
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        for (k in 1..8) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_MOVE, 10f + 20 * k, 10f + 10 * k, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 200f, 100f, 0))
        assertFalse(pad.isEmpty)
        dialog().confirm()
        // The sign-off is saved first and its SMS sent afterwards, so the wait is on smsSent
        // rather than on the row alone.
        waitUntil("ack texted") { runBlocking { db.warningDao().acksForIntake(i.id).singleOrNull()?.smsSent == true } }
        val ack = runBlocking { db.warningDao().acksForIntake(i.id) }.single()
        assertEquals("هشدار تسمه", ack.warningTitle)
        // The signature image is stored under the sign-off's id.
        assertNotNull(WarningSignatures.file(app, ack.id))
        val sms = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("09121234567", sms.destinationAddress)
        assertTrue(sms.parts.joinToString("").contains("تسمه کهنه ممکن است پاره شود"))

        // The operation form follows the warning dialog. The hint lookup fails until that form is
        // shown, so runCatching retries it.
        waitUntil("operation form") { runCatching { dialog().edit("انجام‌دهنده") }.isSuccess }
        dialog().edit("انجام‌دهنده").setText("رضا")
        dialog().edit("اجرت این عملیات (تومان)").setText("150000")
        dialog().confirm()

        activity.findViewById<View>(R.id.buttonAddPart).performClick()
        dialog().edit("نام قطعه").setText("فیلتر روغن")
        dialog().edit("تعداد").setText("2")
        dialog().edit("قیمت واحد (تومان)").setText("120000")
        dialog().confirm()

        activity.findViewById<View>(R.id.buttonAddCost).performClick()
        // The cost types appear in a list dialog that may not be up yet, so the pick is retried
        // until it succeeds.
        waitUntil("cost list") { runCatching { dialog().pick("تراشکاری") }.isSuccess }
        dialog().edit("مبلغ (تومان)").setText("30000")
        dialog().confirm()

        val dao = db.repairWorkDao()
        // All three rows are saved off the main thread, so the reads below wait until each list
        // has its one row.
        waitUntil("rows saved") { runBlocking { dao.getExtraCostsSync(i.id).size == 1 && dao.getPartsSync(i.id).size == 1 && dao.getOperationsSync(i.id).size == 1 } }
        val op = runBlocking { dao.getOperationsSync(i.id) }.single()
        assertEquals("رضا", op.performedBy)
        assertEquals(150_000L, op.laborCost)
        // A name typed as the performer is also added to PartsCatalog's technicians.
        assertTrue("رضا" in PartsCatalog.getTechnicians(app))
        val part = runBlocking { dao.getPartsSync(i.id) }.single()
        assertEquals(2.0, part.quantity, 0.0)
        assertEquals(120_000L, part.unitPrice)
        // 150,000 + 2 × 120,000 + 30,000
        waitUntil("totals") {
            activity.findViewById<TextView>(R.id.textGrandTotal).text.toString() ==
                "جمع کل: ${InvoiceFormat.amount(420_000)} تومان"
        }
    }

    @Test
    fun cameraPhotoIsSavedAndOpensInThePhotoViewer() {
        grant(android.Manifest.permission.CAMERA)
        val i = intake("IN_PROGRESS")
        val activity = open<RepairCenterActivity>(i.id)
        activity.findViewById<View>(R.id.buttonAddPhoto).performClick()
        // The first dialog chooses the photo's stage, BEFORE here, and the second chooses the
        // camera as its source.
        dialog().pick(RepairPhotoStage.BEFORE.label)
        dialog().pick("دوربین")

        // The capture request is taken from the shadow so that its result can be handed back
        // below.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera app writes its picture into the file behind EXTRA_OUTPUT.
        File(activity.photoVm.current.cameraPath).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // A RESULT_OK with no data tells the screen that the picture is at that path.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)

        waitUntil("photo row") { runBlocking { db.repairWorkDao().getPhotosSync(i.id).size == 1 } }
        // The optional description is asked only after the photo row is saved, and it updates that
        // same row.
        waitUntil("description asked") { runCatching { dialog().edit("توضیح عکس (اختیاری)") }.isSuccess }
        dialog().edit("توضیح عکس (اختیاری)").setText("نشتی واشر")
        dialog().confirm()
        waitUntil("description saved") { runBlocking { db.repairWorkDao().getPhotosSync(i.id).single().description == "نشتی واشر" } }
        val photo = runBlocking { db.repairWorkDao().getPhotosSync(i.id) }.single()
        // The stored photoUri is a file path on disk.
        assertTrue(File(photo.photoUri).exists())

        val rows = activity.findViewById<ViewGroup>(R.id.layoutPhotos)
        waitUntil("photo listed") {
            rows.childCount == 1 && views(rows.getChildAt(0)).any { it is TextView && it.text.contains("نشتی واشر") }
        }
        // Tapping the photo's description text opens the viewer with that photo's path in its
        // list.
        views(rows.getChildAt(0)).filterIsInstance<TextView>().first { it.text.contains("نشتی واشر") }.performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(listOf(photo.photoUri), viewer.getStringArrayListExtra("photo_paths"))
    }

    @Test
    fun deliveryMakesTheInvoiceSharesItSetsAReminderAndArchives() {
        // A READY reception with a 50,000 deposit. The feed then opens the ready-delivery screen
        // for it.
        val i = intake("READY") { it.copy(depositAmount = 50_000) }
        runBlocking {
            val dao = db.repairWorkDao()
            // Operation 100,000 + part 4 × 25,000 = 100,000 + cost 30,000.
            dao.insertOperation(RepairOperation(intakeId = i.id, title = "تعویض روغن موتور", createdAt = 1, laborCost = 100_000))
            dao.insertPart(RepairPart(intakeId = i.id, name = "روغن", quantity = 4.0, unitPrice = 25_000, createdAt = 1))
            dao.insertExtraCost(RepairExtraCost(intakeId = i.id, title = "حمل", amount = 30_000, createdAt = 1))
        }
        val activity = fromFeed(ReadyDeliveryActivity::class.java)
        // Edits before the reception has loaded could be lost, so the test waits for currentIntake
        // first.
        waitUntil("loaded") { activity.currentIntake != null }
        // The 70,000 typed here goes into the total below beside the stored rows.
        activity.findViewById<EditText>(R.id.editLaborCost).setText("70000")
        // The percent option makes the 10 below a percentage, not an amount.
        activity.findViewById<View>(R.id.radioDiscountPercent).performClick()
        activity.findViewById<EditText>(R.id.editDiscountValue).setText("10")
        // (100,000 + 100,000 + 30,000 + 70,000) less 10% = 270,000; less the 50,000 deposit = 220,000.
        assertEquals("مبلغ نهایی: ${InvoiceFormat.amount(270_000)} تومان",
            activity.findViewById<TextView>(R.id.textGrandTotal).text.toString())
        assertEquals("مانده قابل پرداخت: ${InvoiceFormat.amount(220_000)} تومان",
            activity.findViewById<TextView>(R.id.textRemaining).text.toString())

        // The share button shows only once the PDF has been written. By then the labour cost and
        // discount type are saved on the reception.
        activity.findViewById<View>(R.id.buttonGenerateInvoice).performClick()
        waitUntil("invoice") { activity.findViewById<View>(R.id.buttonSharePdf).visibility == View.VISIBLE }
        val saved = stored(i.id)!!
        assertEquals(70_000L, saved.laborCost)
        assertEquals("PERCENT", saved.discountType)
        assertTrue(PdfFileHelper.exists(app, saved.invoicePdfPath))
        activity.findViewById<View>(R.id.buttonSharePdf).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The share intent arrives wrapped in a chooser under EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)

        activity.findViewById<View>(R.id.buttonSetReminder).performClick()
        // The reminder is asked for in months. With a number of months the stored mode is DATE.
        dialog().edit("بعد از چند ماه؟ (مثلاً ۶)").setText("6")
        dialog().confirm()
        // Saved, and the screen holds the saved copy that delivery goes on with.
        waitUntil("reminder") { stored(i.id)!!.reminderMonths == 6 && activity.currentIntake!!.reminderMonths == 6 }
        assertEquals("DATE", stored(i.id)!!.reminderMode)

        // Delivering sets DELIVERED, creates a service record carrying the 6-month reminder and
        // links it through convertedServiceRecordId. The screen then moves on to
        // CustomerDetailActivity.
        activity.findViewById<View>(R.id.buttonMarkDelivered).performClick()
        dialog().confirm()
        // A zero id means no service record has been linked yet, so the wait ends once delivery
        // has created one.
        waitUntil("delivered") { stored(i.id)!!.convertedServiceRecordId != 0L }
        val record = runBlocking { db.serviceRecordDao().getById(stored(i.id)!!.convertedServiceRecordId) }!!
        assertEquals("DELIVERED", stored(i.id)!!.status)
        assertEquals(6, record.reminderMonths)
        waitUntil("to the customer") { activity.isFinishing }
        assertEquals(CustomerDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deliveredReceptionIsReopenedFromItsArchiveIntoTheRepairCenter() {
        // A delivered reception opens from the feed into its archive detail screen.
        val i = intake("DELIVERED") { it.copy(deliveredAt = System.currentTimeMillis()) }
        val activity = fromFeed(IntakeHistoryDetailActivity::class.java)
        // The buttons are used only after the sections have been built, which shows the reception
        // has loaded.
        waitUntil("detail") { activity.findViewById<ViewGroup>(R.id.layoutSections).childCount > 0 }
        activity.findViewById<View>(R.id.buttonReopen).performClick()
        // Reopening first asks for confirmation, then offers where to return to. The test picks
        // the row that begins with the repair-center label.
        dialog().confirm()
        dialog().pick(dialogRows().first { it.startsWith("بازگرداندن به مرکز تعمیر") })
        // Reopening sets the status back to IN_PROGRESS, then starts the repair center.
        waitUntil("reopened") { stored(i.id)!!.status == "IN_PROGRESS" }
        waitUntil("repair center") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(RepairCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Lays out the dialog's list the same way as pick, so each row exists and its label can be
     * read.
     */
    private fun dialogRows(): List<String> {
        val rv = dialog().findViewById<RecyclerView>(R.id.recyclerDialogItems)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.textRowLabel).text.toString() }
    }

    @Test
    fun deletingAReceptionRemovesItsPhotosAndInvoice() {
        // Small files stand in the app's own folders for the photo and the invoice, so deletion
        // can be seen on disk.
        val photo = File(app.filesDir, "repair_photos/p.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val pdf = File(app.filesDir, "invoices/f.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        val i = intake("DELIVERED") { it.copy(deliveredAt = System.currentTimeMillis(), invoicePdfPath = pdf.path) }
        // The photo row points at the file by path, the way the camera flow stores it.
        runBlocking { db.repairWorkDao().insertPhoto(RepairPhoto(intakeId = i.id, photoUri = photo.path, createdAt = 1)) }
        val activity = fromFeed(IntakeHistoryDetailActivity::class.java)
        waitUntil("detail") { activity.findViewById<ViewGroup>(R.id.layoutSections).childCount > 0 }
        activity.findViewById<View>(R.id.buttonDeleteArchived).performClick()
        waitUntil("asked") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Confirming deletes the reception's row, its photo rows, the photo file and the invoice
        // PDF.
        dialog().confirm()
        // The wait ends once the row and the photo file are gone. The PDF and the photo rows are
        // checked after it.
        waitUntil("deleted") { stored(i.id) == null && !photo.exists() }
        assertFalse(pdf.exists())
        assertTrue(runBlocking { db.repairWorkDao().getPhotosSync(i.id) }.isEmpty())
    }
}
