package ir.dordabex.customermanager

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.dordabex.customermanager.TestSupport.closeDatabase
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.field
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText
import ir.dordabex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID

/** Workspace login, its account menu and group sync, through the app's screens against the stub (stubs/) over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    // Each test its own workspace on the stub, which lives for the whole JVM.
    private val key = "TEST-" + UUID.randomUUID()
    /** The screens started and not yet stopped (leaving the app stops them all), and this phone's first one. */
    private val screens = mutableListOf<ActivityController<*>>()
    private lateinit var home: ActivityController<*>

    /** A round an earlier test's loop was still running may have reopened its database: each test's phone starts anew. */
    @Before
    fun startStub() {
        StubServer.start()
        newDevice()
    }

    /** Another phone: an empty database file and no prefs (the shared singletons let go of the last one). */
    private fun newDevice() {
        SyncForeground.stop()
        closeDatabase()
        ctx.deleteDatabase(AppDatabase.DATABASE_NAME)
        File(ctx.applicationInfo.dataDir, "shared_prefs").list()?.forEach {
            ctx.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
        }
    }

    /**
     * What a test's app started in the background stops with it. WorkManager and the view-model factory
     * (which keeps the first test's app, so a screen's view model would open that app's database) are
     * process-wide: the next test's app makes its own.
     */
    @After
    fun stopBackgroundSync() {
        SyncForeground.stop()
        runCatching { WorkManager.getInstance(ctx).cancelAllWork().result.get() }
        TestSupport.resetWorkManager()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true; set(null, null) }
    }

    private fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    /** Screens the app started, oldest first, that no test step has taken up yet. */
    private val startedIntents = mutableListOf<Intent>()

    /** The next screen [cls] the app started (Robolectric hands out the newest first). */
    private fun started(cls: Class<*>): Intent {
        waitUntil("${cls.simpleName} started") {
            startedIntents += generateSequence { shadowOf(ctx).nextStartedActivity }.toList().asReversed()
            startedIntents.any { it.component?.className == cls.name }
        }
        return startedIntents.first { it.component?.className == cls.name }.also { startedIntents.remove(it) }
    }

    /**
     * The phone's user opens the app under the workshop's group licence (TestSupport.makePaid): the login
     * gate opens the workspace login screen, and the update screen the stub's newer version brings up is
     * put off with «بعداً».
     */
    private fun openApp(): WorkspaceLoginActivity {
        TestSupport.makePaid(key, "GROUP")
        open(MainActivity::class.java)
        home = screens.last()
        val login = open(WorkspaceLoginActivity::class.java, started(WorkspaceLoginActivity::class.java))
        putOffUpdate(started(UpdateActivity::class.java))
        return login
    }

    /** Picks [name] in the login screen's list and types [pin]; the workshop's first account, the owner's, is made first. */
    private fun enterPin(login: WorkspaceLoginActivity, name: String, pin: String) {
        val root = login.window.decorView
        val row = { views(root).firstOrNull { it is TextView && it.hasOnClickListeners() && it.text.startsWith(name) } }
        waitUntil("staff list") { row() != null || withText(root, "ساخت حساب صاحب تعمیرگاه") != null }
        if (row() == null) {
            field(root, "نام شما").setText(name)
            field(root, "یک پین ۴ رقمی انتخاب کنید").setText(pin)
            clickUp(withText(root, "ساخت حساب صاحب تعمیرگاه"))
            waitUntil("owner listed") { row() != null }
        }
        clickUp(row())
        field(root, "پین ۴ رقمی").setText(pin)
        clickUp(withText(root, "ورود"))
    }

    /** Opens the app and signs in; the foreground loop the login starts runs the first round. */
    private fun signIn(name: String, pin: String) {
        enterPin(openApp(), name, pin)
        waitUntil("first round") { SyncPrefs.lastSyncedAt(ctx) > 0 }
    }

    private val customers get() = AppDatabase.getInstance(ctx).customerDao()

    /** Waits for the round the foreground loop runs for this phone's queued change (it looks every 3 s). */
    private fun pushed() {
        val mark = SyncPrefs.lastSyncedAt(ctx)
        waitUntil("pushed") { SyncEngine.pendingCount(ctx) == 0 && SyncPrefs.lastSyncedAt(ctx) > mark }
    }

    /** The user leaves the app: its screens stop, and CustomerApp stops the foreground loop and kicks SyncWorker. */
    private fun leave() {
        screens.forEach { it.pause().stop() }
        screens.clear()
    }

    /** ... and comes back: CustomerApp starts the loop again, whose first tick runs a round. */
    private fun comeBack() {
        val mark = SyncPrefs.lastSyncedAt(ctx)
        screens += home.restart().resume()
        waitUntil("round on return") { SyncPrefs.lastSyncedAt(ctx) > mark }
    }

    /** Settings → «حساب تعمیرگاه» (under the group plan) → [action]; the dialog it opens. */
    private fun accountMenu(action: String): View {
        clickUp(open(SettingsActivity::class.java).findViewById(R.id.rowGroupAccount))
        return nextDialog { tapDialog(action) }
    }

    /** Deletes the customer from his edit screen (his profile's edit button opens it). */
    private fun deleteOnScreen(id: Long) {
        val edit = open(AddEditCustomerActivity::class.java, Intent(ctx, AddEditCustomerActivity::class.java).putExtra("customer_id", id))
        waitUntil("filled") { edit.binding.editName.text.toString().isNotEmpty() }
        edit.binding.buttonDelete.performClick()
        tapDialog("بله")
        waitUntil("deleted") { runBlocking { customers.getById(id) } == null }
    }

    /** Runs [action] and waits for the next dialog the app shows. */
    private fun nextDialog(action: () -> Unit): View {
        val before = ShadowDialog.getLatestDialog()
        action()
        waitUntil("dialog") { ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun ownerAccountMadeAndSignedInOnTheLoginScreenAndAWrongPinRefused() {
        signIn("رضا", "1234")
        assertEquals("FULL", WorkspacePrefs.role(ctx))
        assertTrue(WorkspacePrefs.isOwner(ctx) && SyncPrefs.isEnabled(ctx))
        started(SplashActivity::class.java)

        // Another phone of the workshop: its owner mistypes the PIN and is told so.
        newDevice()
        enterPin(openApp(), "رضا", "9999")
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() == "پین اشتباه است." }
        assertNull(WorkspacePrefs.token(ctx))
    }

    @Test
    fun ownerAddsStaffChangesRoleResetsPinAndDeactivates() {
        signIn("رضا", "1234")
        var list = accountMenu("اعضای تعمیرگاه")
        clickUp(withText(list, "+ افزودن عضو تازه"))
        val form = ShadowDialog.getLatestDialog().window!!.decorView
        field(form, "نام").setText("علی")
        field(form, "پین ۴ رقمی (برای ورود این شخص)").setText("5555")
        list = nextDialog { tapDialog("ثبت") }
        assertTrue("کارمند" in texts(list))

        clickUp(withText(list, "تغییر نقش"))
        tapDialog("مدیر / شریک")
        list = nextDialog { tapDialog("ذخیره") }
        assertTrue("مدیر/شریک" in texts(list))
        clickUp(withText(list, "بازنشانی پین"))
        field(ShadowDialog.getLatestDialog().window!!.decorView, "پین تازه (۴ رقم)").setText("7777")
        tapDialog("ذخیره")
        waitUntil("pin reset") { ShadowToast.getTextOfLatestToast() == "پین «علی» عوض شد؛ پین تازه را به خودش بگویید" }
        val ali = WorkspaceApi.staffList(ctx, key).getJSONObject(1).getString("id")
        assertEquals("FULL", WorkspaceApi.login(ctx, key, ali, "7777").getString("role"))

        clickUp(withText(list, "غیرفعال‌کردن"))
        assertTrue("مدیر/شریک · غیرفعال" in texts(nextDialog { tapDialog("بله") }))
        assertEquals(1, WorkspaceApi.staffList(ctx, key).length())
    }

    @Test
    fun customerReachesAnotherPhoneWhoseDeleteAfterADemotionIsRefusedNotifiedAndUndone() {
        signIn("رضا", "1234")
        val owner = WorkspacePrefs.token(ctx)!!
        // A manager/partner the owner adds (as the staff test does it from the account menu).
        val ali = WorkspaceApi.addStaff(ctx, owner, key, "علی", "5555", "FULL").getString("id")
        val c = Customer(name = "مریم", phone = "09120000000")
        runBlocking { customers.insert(c) }
        pushed()

        newDevice()
        signIn("علی", "5555")
        val got = runBlocking { customers.findByPhone("09120000000") }!!
        assertEquals(c.syncId, got.syncId)
        assertEquals("مریم", got.name)

        // The owner makes him staff; his phone hears of it with its next pull, after his delete went up.
        WorkspaceApi.changeRole(ctx, owner, ali, "LIMITED")
        val mark = SyncPrefs.lastSyncedAt(ctx)
        deleteOnScreen(got.id)
        waitUntil("refusal notified") {
            shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
                .any { shadowOf(it).contentTitle == "تغییرهای ردشده" }
        }
        waitUntil("round") { SyncPrefs.lastSyncedAt(ctx) > mark }
        assertEquals("مریم", runBlocking { customers.findByPhone("09120000000") }?.name)
    }

    @Test
    fun deletedCustomerRestoredFromTheAccountMenu() {
        signIn("رضا", "1234")
        val id = runBlocking { customers.insert(Customer(name = "مریم", phone = "09120000000")) }
        pushed()
        deleteOnScreen(id)
        pushed()
        accountMenu("حذف‌شده‌های ۳۰ روز اخیر")
        tapDialog("مریم (حذف توسط رضا)")
        tapDialog("برگردان")
        waitUntil("restored") { ShadowToast.getTextOfLatestToast() == "برگردانده شد ✅" }
        leave()
        comeBack()
        assertEquals("مریم", runBlocking { customers.findByPhone("09120000000") }?.name)
    }

    /** The dashboard's top bar «منو» → «حساب تعمیرگاه» (under the group plan) → [action]; the dialog it opens. */
    private fun topBarAccount(dashboard: Activity, action: String): View {
        clickUp(views(dashboard.window.decorView).first { it.contentDescription == "منو" })
        nextDialog { tapDialog("حساب تعمیرگاه") }
        return nextDialog { tapDialog(action) }
    }

    @Test
    fun staffChangesTheirPinAndLogsOutFromTheTopBarMenuThenSignsInWithTheNewPin() {
        signIn("رضا", "1234")
        // A staff member the owner adds (as the staff test does it from the account menu).
        WorkspaceApi.addStaff(ctx, WorkspacePrefs.token(ctx)!!, key, "علی", "5555", "LIMITED")
        newDevice()
        signIn("علی", "5555")
        val screen = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val dashboard = screen.get()
        val form = topBarAccount(dashboard, "تغییر پین من")
        field(form, "پین فعلی").setText("5555")
        field(form, "پین تازه (۴ رقم)").setText("6666")
        field(form, "تکرار پین تازه").setText("6666")
        tapDialog("ذخیره")
        waitUntil("pin changed") { ShadowToast.getTextOfLatestToast() == "پین شما عوض شد؛ از این به بعد با پین تازه وارد شوید" }

        val token = WorkspacePrefs.token(ctx)!!
        topBarAccount(dashboard, "خروج از حساب")
        tapDialog("بله")
        assertNull(WorkspacePrefs.token(ctx))
        val gate = started(WorkspaceLoginActivity::class.java)
        assertTrue(gate.getBooleanExtra(WorkspaceLoginActivity.EXTRA_GATE, false))
        // The server session closes in the background; the old token is then refused.
        waitUntil("session closed") { runCatching { WorkspaceApi.listDeleted(ctx, token) }.exceptionOrNull() is WorkspaceApi.ApiException }
        enterPin(open(WorkspaceLoginActivity::class.java, gate), "علی", "6666")
        waitUntil("signed in again") { WorkspacePrefs.token(ctx) != null }
        assertEquals("LIMITED", WorkspacePrefs.role(ctx))
        // Closing the dashboard lets go of the process-wide prompt gate its notices took.
        screen.pause().stop().destroy()
    }

    /** A phone whose owner had typed this workshop name (as the setup screen saves it) before signing in. */
    private fun ownerPhoneNamed(name: String) {
        newDevice()
        WorkshopPrefs.saveWorkshopInfo(ctx, name, "رضا", "", "", "", "", "")
        WorkshopPrefs.markSetupDone(ctx)
        WorkshopProfileSync.markOwnerEdit(ctx)
        ctx.getSharedPreferences("group_sync", 0).edit().putBoolean("battery_asked", true).commit()
        signIn("رضا", "1234")
    }

    /** Opens the dashboard, which asks about the profile conflict, picks [option] and closes the dashboard. */
    private fun answerConflictOnTheDashboard(option: String) {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        waitUntil("conflict question") { dialogView("مشخصات تعمیرگاه با سرور فرق دارد") != null }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerDialogItems)
        generateSequence(withText(list, option)) { it.parent as? View }.first { it.parent === list }.performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog's dismissal frees the gate
        dashboard.pause().stop().destroy()
    }

    @Test
    fun workshopProfileConflictResolvedEitherWay() {
        ownerPhoneNamed("آسا")
        // A second phone of the owner with another name: the server's profile differs, the owner chooses.
        ownerPhoneNamed("بهار")
        answerConflictOnTheDashboard("مشخصات این گوشی را به سرور بفرست («بهار»)")
        assertEquals("", SyncPrefs.profileConflict(ctx))
        leave()
        comeBack()
        // A third phone sees this phone's profile on the server and takes it.
        ownerPhoneNamed("کوثر")
        answerConflictOnTheDashboard("مشخصات سرور را روی این گوشی بگذار («بهار»)")
        assertEquals("بهار", WorkshopPrefs.getWorkshopName(ctx))
        assertEquals("مشخصات سرور روی این گوشی گذاشته شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun comingBackRunsALoopRoundLeavingHandsOverToSyncWorkerAndAnotherWorkshopsPhoneIsRefilled() {
        signIn("رضا", "1234")
        // Away from the app the change waits; back in it, CustomerApp's loop sends it.
        leave()
        runBlocking { customers.insert(Customer(name = "مریم", phone = "09120000000")) }
        comeBack()
        assertEquals(0, SyncEngine.pendingCount(ctx))
        // Leaving again, SyncWorker runs the next round once online
        // (the update check, also waiting to be online, is not under test here).
        leave()
        runBlocking { customers.insert(Customer(name = "سارا", phone = "09120000001")) }
        WorkManager.getInstance(ctx).cancelUniqueWork("app_update_check")
        TestSupport.goOnline()
        waitUntil("worker round") { SyncEngine.pendingCount(ctx) == 0 &&
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("group_sync_now").get().all { it.state == WorkInfo.State.SUCCEEDED } }

        // A phone whose stored workshop is another one wipes its data and pulls this workshop's from the start.
        SyncPrefs.setWorkspaceId(ctx, "another-workshop")
        comeBack()
        assertEquals(listOf("مریم", "سارا"), listOf("09120000000", "09120000001").map { runBlocking { customers.findByPhone(it) }?.name })
    }
}
