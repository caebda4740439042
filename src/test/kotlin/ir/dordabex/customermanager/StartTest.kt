/*
 * Drives the app's screens end to end under Robolectric: first-run setup, the dashboard's bottom
 * tabs, the customer list and its search, day review, the app lock, the appearance mode, the
 * settings hub and its editors, service management, and the work the app class schedules. Each
 * test seeds state through the prefs objects or the Room DAOs, then opens activities through
 * controllers recorded in `opened`. It clicks views and checks the next started intent, toasts,
 * dialogs or stored values. The dialog helpers all act on the latest dialog that ShadowDialog
 * reports, so each one must follow the click that opened that dialog. Room and WorkManager answer
 * off the main thread, so any check that depends on them goes through `settle`.
 */
package ir.dordabex.customermanager

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** From the app's start to the dashboard, its tabs, the customers tab, day review and the settings hub. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so every use asks Robolectric for the application as it is at that moment.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)

    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** Starts [cls] as the system would; every screen a test opens is closed after it. */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    /** The app's database is a process-wide singleton; each test starts with its own file. */
    @After
    fun closeDatabase() {
        // Open screens would otherwise follow the next test's appearance and locale changes.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        // The screens are torn down first, so none of them still holds the database while it is
        // being released.
        TestSupport.closeDatabase()
        // WorkManager is reset as well, because several tests read the state of unique work by its
        // name.
        TestSupport.resetWorkManager()
    }

    /**
     * Setup is never marked done here, so the dashboard redirects to the wizard.
     */
    @Test
    fun firstRunGoesThroughTheSetupWizardToTheDashboard() {
        // The dashboard finishes in onCreate, so the system takes it no further than that.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).also { opened += it }.create().get()
        // `nextStartedActivity` removes the intent it returns, so this captures the only start the
        // dashboard made before it finished.
        val wizardIntent = shadowOf(dashboard).nextStartedActivity
        assertEquals(SetupWizardActivity::class.java.name, wizardIntent.component?.className)
        assertTrue(dashboard.isFinishing)

        val wizard = open(SetupWizardActivity::class.java, wizardIntent)
        wizard.findViewById<EditText>(R.id.editWorkshopName).setText("تعمیرگاه آسا")
        // At least one service box is ticked before finishing.
        all<CheckBox>(wizard.findViewById(R.id.layoutServiceCheckboxes)).first().isChecked = true
        // An IBAN of 22 digits is refused and setup is not finished.
        wizard.findViewById<EditText>(R.id.editAccount1).setText("IR" + "1".repeat(22))
        // The account holds "IR" followed by 22 digits, which the wizard refuses.
        wizard.findViewById<View>(R.id.buttonFinish).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("شبا"))
        assertFalse(WorkshopPrefs.isSetupDone(app))
        // Nothing starts, so the wizard stays open for the second attempt.
        assertNull(shadowOf(wizard).nextStartedActivity)

        // With 24 digits the wizard accepts the number, and the assertion two steps on shows that
        // only the 24 digits are stored, without the "IR" prefix.
        wizard.findViewById<EditText>(R.id.editAccount1).setText("IR" + "1".repeat(24))
        wizard.findViewById<View>(R.id.buttonFinish).performClick()
        assertTrue(WorkshopPrefs.isSetupDone(app))
        assertEquals("1".repeat(24), WorkshopPrefs.getAccount1(app))
        val next = shadowOf(wizard).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, next.component?.className)

        // The wizard's own intent reopens the dashboard, which now stays open because setup is
        // marked done.
        val home = open(DashboardActivity::class.java, next)
        assertFalse(home.isFinishing)
        // The workshop name typed in the wizard appears among the dashboard's visible texts.
        assertTrue("تعمیرگاه آسا" in texts(home))
    }

    @Test
    fun eachBottomTabOpensItsScreen() {
        // Marks setup done so the dashboard does not redirect to the wizard, as it does in the
        // first-run test.
        WorkshopPrefs.markSetupDone(app)
        val dashboard = open(DashboardActivity::class.java)
        val tabs = listOf(
            R.id.navCustomers to MainActivity::class.java,
            R.id.navAppointments to AppointmentsListActivity::class.java,
            R.id.navReports to AiChatActivity::class.java,
            R.id.navSettings to SettingsActivity::class.java,
        )
        // Each pass clicks one tab, takes the intent it started, opens that screen and presses the
        // screen's own dashboard tab.
        for ((id, target) in tabs) {
            dashboard.findViewById<View>(id).performClick()
            val intent = shadowOf(dashboard).nextStartedActivity
            assertEquals(target.name, intent.component?.className)
            val screen = open(target, intent)
            // Each tab's screen has the bar, and its dashboard tab leads back.
            screen.findViewById<View>(R.id.navDashboard).let {
                it.performClick()
                // The intent is read from the tab's screen, not from the dashboard.
                assertEquals(DashboardActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
            }
        }
    }

    @Test
    fun customersTabListsAndSearchesCustomersAndAddsOne() {
        // The DAO inserts are run to completion before MainActivity opens, so its first load
        // already sees both rows.
        runBlocking {
            db.customerDao().insert(Customer(name = "رضا احمدی", phone = "09121234567"))
            db.customerDao().insert(Customer(name = "مینا کریمی", phone = "09351234567"))
        }
        val main = open(MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewCustomers)
        // The adapter is filled asynchronously, so the test waits for both rows to arrive.
        settle { list.adapter?.itemCount == 2 }
        // Two customers are shown as "۲", in Persian digits.
        assertEquals("۲", main.findViewById<TextView>(R.id.textStatCount).text.toString())

        // Searching by a phone typed in Persian digits finds the stored English digits.
        main.findViewById<EditText>(R.id.editSearch).setText("۰۹۳۵")
        // The query "۰۹۳۵" matches only 09351234567; the other stored phone starts with 0912.
        settle { list.adapter?.itemCount == 1 }
        // An empty query brings both customers back.
        main.findViewById<EditText>(R.id.editSearch).setText("")
        settle { list.adapter?.itemCount == 2 }

        main.findViewById<View>(R.id.fabAddCustomer).performClick()
        assertEquals(AddEditCustomerActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun dashboardDayReviewCardShowsTheDaysAppointments() {
        WorkshopPrefs.markSetupDone(app)
        runBlocking {
            // `insert` returns the new row's id, which links the vehicle and the appointment to
            // this customer.
            val c = db.customerDao().insert(Customer(name = "رضا احمدی", phone = "09121234567"))
            val v = db.vehicleDao().insert(Vehicle(customerId = c, model = "پژو ۲۰۶"))
            // 10 * 3_600_000L is ten hours in milliseconds, so the appointment falls at 10:00 of
            // the current day as DayReviewRules counts days.
            db.appointmentDao().insert(Appointment(customerId = c, vehicleId = v, reason = "تعویض روغن",
                appointmentTime = DayReviewRules.startOfDay(System.currentTimeMillis()) + 10 * 3_600_000L))
        }
        val dashboard = open(DashboardActivity::class.java)
        dashboard.findViewById<View>(R.id.cardDayReview).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(DayReviewActivity::class.java.name, intent.component?.className)
        val review = open(DayReviewActivity::class.java, intent)
        // One visible text must hold both the customer's name and the appointment's reason.
        settle { texts(review).any { "رضا احمدی" in it && "تعویض روغن" in it } }
    }

    @Test
    // The app's classes are instrumented so that their clock is the one the looper advances.
    @Config(instrumentedPackages = ["ir.dordabex.customermanager"])
    fun appLockSwitchedOnInTheMenuRelocksAfterThirtySecondsAway() {
        WorkshopPrefs.markSetupDone(app)
        // Biometrics must be available and the device secure before the lock can be switched on
        // from the menu.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(true)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The controller is kept, because the test drives the pause, stop and resume steps itself.
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).also { opened += it }.setup()
        val dashboard = controller.get()
        // The menu label shows the current state, off, and picking it switches the lock on.
        menu(dashboard, "قفل برنامه: خاموش")
        assertTrue(AppLock.isEnabled(app))

        // Ten seconds away: no prompt on return.
        controller.pause().stop()
        // `idleFor` moves the looper's clock on 10 s, under the 30 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        controller.restart().resume()
        settle()
        assertNull(prompt(dashboard))
        // Thirty-one seconds away: the lock prompt covers the screen.
        controller.pause().stop()
        // At 31 s away the 30 s limit is passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        controller.restart().resume()
        settle()
        assertNotNull(prompt(dashboard))
        // A prompt that times out sends the app to the background rather than leaving it open.
        val model = ViewModelProvider(dashboard)[BiometricViewModel::class.java]
        // The view model's callback is reached by reflection, so the test can deliver the timeout
        // the prompt would report.
        val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
            .apply { isAccessible = true }.invoke(model) as BiometricPrompt.AuthenticationCallback
        callback.onAuthenticationError(BiometricPrompt.ERROR_TIMEOUT, "timeout")
        assertTrue(shadowOf(dashboard).isTaskMovedToBack)
    }

    @Test
    fun appearanceModeSwitchedFromTheMenu() {
        WorkshopPrefs.markSetupDone(app)
        val dashboard = open(DashboardActivity::class.java)
        // The label shows the current mode, dark; the item picked next in its dialog stores the
        // light mode.
        menu(dashboard, "حالت نمایش: تیره")
        pick("روشن")
        assertEquals(AppearancePrefs.MODE_LIGHT, AppearancePrefs.getMode(app))
        // AppCompat then recreates the open screens in the light look.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun settingsHubOpensEachGroupAndItsEditorsSave() {
        val settings = open(SettingsActivity::class.java)
        val groups = listOf(
            R.id.rowGroupWorkshop to R.id.groupWorkshop, R.id.rowGroupSms to R.id.groupSms,
            R.id.rowGroupCallerId to R.id.groupCallerId, R.id.rowGroupBackup to R.id.groupBackup,
            R.id.rowGroupHelp to R.id.groupHelp,
        )
        // Each row opens its group. Back, handled by the activity's dispatcher, returns to the
        // group list instead of finishing the screen.
        for ((row, group) in groups) {
            settings.findViewById<View>(row).performClick()
            assertTrue(settings.findViewById<View>(group).isShown)
            settings.onBackPressedDispatcher.onBackPressed()
            assertTrue(settings.findViewById<View>(R.id.layoutGroupList).isShown)
        }
        // The SMS group is opened again for its editors.
        settings.findViewById<View>(R.id.rowGroupSms).performClick()

        settings.findViewById<View>(R.id.buttonEditTemplate).performClick()
        // The stored template has the surrounding spaces trimmed.
        dialogInput(0).setText("  سلام {نام}  ")
        confirm()
        assertEquals("سلام {نام}", ReminderPrefs.getTemplate(app))

        settings.findViewById<View>(R.id.buttonReminderTime).performClick()
        // 18 * 60 = 1080 minutes, picked by the label `formatTime` gives it.
        pick(ReminderPrefs.formatTime(18 * 60))
        settle()
        assertEquals(18 * 60, ReminderPrefs.getSendMinutes(app))
        // Saving the time re-enqueues the daily reminder; `last()` is the newest entry for the
        // name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminder_daily").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.last().state)

        settings.findViewById<View>(R.id.buttonRateRange).performClick()
        // The Persian digit "۵" is read as 5.0 and the Latin "400" as 400.0.
        dialogInput(0).setText("۵")
        dialogInput(1).setText("400")
        confirm()
        assertEquals(5.0 to 400.0, ReminderPrefs.getRateBounds(app).let { it.minKmPerDay to it.maxKmPerDay })

        settings.findViewById<View>(R.id.buttonServiceInterval).performClick()
        dialogInput(0).setText("7000")
        confirm()
        assertEquals(7000, ReminderPrefs.getServiceIntervalKm(app))

        settings.findViewById<View>(R.id.buttonWorkshopSettings).performClick()
        val wizard = shadowOf(settings).nextStartedActivity
        // The wizard is opened for editing rather than for first-run setup.
        assertTrue(wizard.getBooleanExtra("edit_mode", false))
        settings.findViewById<View>(R.id.buttonGuide).performClick()
        val guide = shadowOf(settings).nextStartedActivity
        val page = open(GuideActivity::class.java, guide)
        // The guide page holds a single WebView, and its last loaded URL is the route for "home".
        assertEquals(GuideRoutes.url("home"), shadowOf(all<android.webkit.WebView>(page.window.decorView).single()).lastLoadedUrl)
        // The top bar's menu opens this screen's own section of the guide.
        menu(settings, "راهنمای این صفحه")
        val own = open(GuideActivity::class.java, shadowOf(settings).nextStartedActivity)
        // From the settings screen's own menu, the guide opens at the "backup" route.
        assertEquals(GuideRoutes.url("backup"), shadowOf(all<android.webkit.WebView>(own.window.decorView).single()).lastLoadedUrl)
        settings.findViewById<View>(R.id.buttonSupportWhatsApp).performClick()
        assertTrue(shadowOf(settings).nextStartedActivity.data.toString().contains("wa.me"))
        settings.findViewById<View>(R.id.buttonInvite).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun workshopSettingsKeepTheStoredProvinceAndCity() {
        // Only the name, province and city are filled; the other fields are stored empty.
        WorkshopPrefs.saveWorkshopInfo(app, "تعمیرگاه آسا", "", "", "اصفهان", "کاشان", "", "")
        val settings = open(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.rowGroupWorkshop).performClick()
        settings.findViewById<View>(R.id.buttonWorkshopSettings).performClick()
        val wizard = open(SetupWizardActivity::class.java, shadowOf(settings).nextStartedActivity)
        settle()
        // The city spinner is filled after the screen opens, so the test waits before checking
        // that it restored the stored city.
        assertEquals("کاشان", wizard.findViewById<android.widget.Spinner>(R.id.spinnerCity).selectedItem)
        all<CheckBox>(wizard.findViewById(R.id.layoutServiceCheckboxes)).first().isChecked = true
        wizard.findViewById<View>(R.id.buttonFinish).performClick()
        assertEquals("اصفهان" to "کاشان", WorkshopPrefs.getProvince(app) to WorkshopPrefs.getCity(app))
    }

    @Test
    fun manageServicesEnablesAServiceMarksItPeriodicAndEditsItsWarning() {
        val settings = open(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.buttonManageServices).performClick()
        val screen = open(ManageServicesActivity::class.java, shadowOf(settings).nextStartedActivity)
        val tree = screen.findViewById<ViewGroup>(R.id.layoutBranches)
        // The service tree is built asynchronously, so the test waits until checkboxes exist.
        settle { all<CheckBox>(tree).isNotEmpty() }
        // A fresh catalogue has every service on; all but the first are switched off, then one enabled.
        all<CheckBox>(tree).drop(1).forEach { it.isChecked = false }
        val box = all<CheckBox>(tree).last()
        val name = box.text.toString()
        // In each service row, child 1 is the periodic toggle and child 2 the warning editor.
        val row = box.parent as ViewGroup
        box.isChecked = true
        row.getChildAt(1).performClick() // periodic toggle
        row.getChildAt(2).performClick() // warning editor
        all<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).last().setText("پیش از تعویض، سطح روغن گیربکس بررسی شود.")
        confirm()
        // The test waits for both the warning button's label to change and the warning to be
        // stored.
        settle { (row.getChildAt(2) as TextView).text.contains("هشدار") && runBlocking { db.warningDao().getAll() }.isNotEmpty() }

        screen.findViewById<View>(R.id.buttonSaveServices).performClick()
        settle { screen.isFinishing }
        // The enabled list keeps tree order: the first service, then the one enabled last.
        assertEquals(listOf(all<CheckBox>(tree).first().text.toString(), name), ServiceCatalogPrefs.getEnabledServices(app))
        assertTrue(PeriodicServiceCatalog.isPeriodic(app, name))
        assertEquals(name, runBlocking { db.warningDao().getAll() }.single().serviceName)
    }

    @Test
    fun customerAppSchedulesItsWorkersAndMirrorsThePeriodicCatalogue() {
        // Robolectric runs the manifest's application class, so its startup scheduling has already
        // run before the test body.
        assertTrue(app is CustomerApp)
        val wm = WorkManager.getInstance(app)
        for (name in listOf("reminder_daily", "app_update_check")) {
            // The unique-work name is passed as the failure message.
            assertEquals(name, WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().single().state)
        }
        // The seeded catalogue's periodic services reach the mirror the reminder rules read.
        val periodic = runBlocking { db.serviceCatalogDao().getPeriodicServiceNames() }
        // The mirror is written asynchronously; the test waits until its key exists.
        settle { app.getSharedPreferences("periodic_service_prefs", 0).contains("db_periodic_names") }
        periodic.forEach { assertTrue(it, PeriodicServiceCatalog.isPeriodic(app, it)) }
    }

    // ─── helpers ───

    /** Runs the main looper until [done] holds; Room answers on its own threads. */
    private fun settle(done: () -> Boolean = { true }) = TestSupport.waitUntil(cond = done)

    /**
     * Collects every view of type T under `root`, using the traversal in TestSupport.
     */
    private inline fun <reified T : View> all(root: View): List<T> = TestSupport.views(root).filterIsInstance<T>()

    /**
     * Only texts of views that are currently shown.
     */
    private fun texts(a: Activity): List<String> =
        all<TextView>(a.window.decorView).filter { it.isShown }.map { it.text.toString() }

    /** Opens the top bar's menu and picks [item]. */
    private fun menu(a: Activity, item: String) {
        // The top bar's menu button is found by its content description, "منو".
        all<TextView>(a.window.decorView).first { it.contentDescription == "منو" }.performClick()
        pick(item)
        settle()
    }

    private fun pick(label: String) {
        // Measure and layout are done by hand, because the RecyclerView binds no rows until it has
        // been laid out: 1000 px wide and at most 4000 px high.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerDialogItems)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        all<TextView>(list).first { it.text.toString() == label }.let { it.parent as View }.let {
            // Climbs from the label to the list's direct child, the row the adapter bound, and
            // clicks that row.
            generateSequence(it) { v -> v.parent as? View }.first { v -> v.parent === list }.performClick()
        }
    }

    private fun dialogInput(index: Int): EditText =
        all<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.id != R.id.editDialogSearch }[index]

    private fun confirm() {
        // Settles after confirming, so asynchronous saves finish before the caller's assertions.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonDialogConfirm).performClick()
        settle()
    }

    private fun prompt(a: AppCompatActivity) =
        a.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")
}
