package ir.dordabex.customermanager

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import ir.dordabex.customermanager.TestSupport.closeDatabase
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText
import ir.dordabex.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID

/** Workspace login and group sync through the app's own code against the stub (stubs/) over HTTPS. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    // Each test its own workspace on the stub, which lives for the whole JVM.
    private val key = "TEST-" + UUID.randomUUID()

    @Before
    fun startStub() {
        StubServer.start()
        newDevice()
    }

    /** Another phone: an empty database file and no prefs (the shared singletons let go of the last one). */
    private fun newDevice() {
        closeDatabase()
        ctx.deleteDatabase(AppDatabase.DATABASE_NAME)
        File(ctx.applicationInfo.dataDir, "shared_prefs").list()?.forEach {
            ctx.getSharedPreferences(it.removeSuffix(".xml"), 0).edit().clear().commit()
        }
    }

    /** What a test's app started in the background stops with it, so that it can't sync the next test's phone. */
    @After
    fun stopBackgroundSync() {
        SyncForeground.stop()
        runCatching { WorkManager.getInstance(ctx).cancelAllWork().result.get() }
        // CustomerApp's resume check may have opened the update screen (the stub offers a newer version).
        UpdateManager.onScreenClosed(ctx, 0, false)
    }

    /** What pinLogin leaves behind on success: the session and sync switched on for the role. */
    private fun signIn(userId: String, pin: String): String {
        val auth = WorkspaceApi.login(ctx, key, userId, pin)
        WorkspacePrefs.save(ctx, auth.getString("token"), auth.getString("display_name"), auth.getString("role"), userId)
        WorkspacePrefs.setOwner(ctx, auth.getBoolean("is_owner"))
        SyncEngine.enable(ctx, auth.getString("role"), false)
        return auth.getString("token")
    }

    // A round runs off the main thread, as in SyncWorker and the foreground loop.
    private fun sync() = assertEquals(SyncEngine.Outcome.Ok, runBlocking(Dispatchers.IO) { SyncEngine.syncOnce(ctx) })

    private val customers get() = AppDatabase.getInstance(ctx).customerDao()

    private fun ownerId() = WorkspaceApi.staffList(ctx, key).getJSONObject(0).getString("id")

    private fun refusal(block: () -> Unit): WorkspaceApi.ApiException {
        try { block() } catch (e: WorkspaceApi.ApiException) { return e }
        fail("the server accepted it")
        throw AssertionError()
    }

    @Test
    fun ownerBootstrapThenPinLogin() {
        assertEquals(0, WorkspaceApi.staffList(ctx, key).length())
        WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "")
        val staff = WorkspaceApi.staffList(ctx, key)
        assertEquals("رضا", staff.getJSONObject(0).getString("display_name"))
        val auth = WorkspaceApi.login(ctx, key, staff.getJSONObject(0).getString("id"), "1234")
        assertEquals("FULL", auth.getString("role"))
        assertTrue(auth.getBoolean("is_owner"))
        // A second owner can't be made for the same licence.
        assertEquals("WORKSPACE_EXISTS", refusal { WorkspaceApi.bootstrap(ctx, key, "دیگری", "1111", "") }.code)
    }

    @Test
    fun wrongPinRefusedWithTheAppsMessage() {
        WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "")
        val id = WorkspaceApi.staffList(ctx, key).getJSONObject(0).getString("id")
        val e = refusal { WorkspaceApi.login(ctx, key, id, "9999") }
        assertEquals("پین اشتباه است.", UserMessages.friendly(e))
    }

    @Test
    fun staffAddedRoleChangedPinResetDeactivated() {
        val owner = WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "").getString("token")
        val added = WorkspaceApi.addStaff(ctx, owner, key, "علی", "5555", "LIMITED")
        val id = added.getString("id")
        val staffToken = WorkspaceApi.login(ctx, key, id, "5555").getString("token")
        // A staff member can't manage the workspace.
        assertEquals("FORBIDDEN_ROLE", refusal { WorkspaceApi.listStaffManage(ctx, staffToken) }.code)

        WorkspaceApi.changeRole(ctx, owner, id, "FULL")
        WorkspaceApi.resetPin(ctx, owner, id, "7777")
        // The reset ends his session and the old PIN no longer opens it.
        assertEquals("PIN_RESET", refusal { WorkspaceApi.listDeleted(ctx, staffToken) }.code)
        assertEquals("WRONG_PIN", refusal { WorkspaceApi.login(ctx, key, id, "5555") }.code)
        assertEquals("FULL", WorkspaceApi.login(ctx, key, id, "7777").getString("role"))

        WorkspaceApi.disableStaff(ctx, owner, id)
        val ali = (0 until WorkspaceApi.listStaffManage(ctx, owner).length())
            .map { WorkspaceApi.listStaffManage(ctx, owner).getJSONObject(it) }.first { it.getString("id") == id }
        assertFalse(ali.getBoolean("is_active"))
        assertEquals(1, WorkspaceApi.staffList(ctx, key).length())
        assertEquals("WORKSPACE_USER_DISABLED", refusal { WorkspaceApi.login(ctx, key, id, "7777") }.code)
    }

    @Test
    fun changeOnOneDeviceReachesAnotherThroughPushAndPull() {
        val owner = WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "").getString("token")
        val ali = WorkspaceApi.addStaff(ctx, owner, key, "علی", "5555", "FULL").getString("id")
        signIn(ownerId(), "1234")
        val c = Customer(name = "مریم", phone = "09120000000")
        runBlocking { customers.insert(c) }
        assertEquals(1, SyncEngine.pendingCount(ctx))
        sync()
        assertEquals(0, SyncEngine.pendingCount(ctx))

        newDevice()
        signIn(ali, "5555")
        sync()
        val got = runBlocking { customers.findByPhone("09120000000") }!!
        assertEquals(c.syncId, got.syncId)
        assertEquals("مریم", got.name)
    }

    @Test
    fun staffDeleteIsRejectedAndShownAndTheRecordComesBack() {
        val owner = WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "").getString("token")
        val ali = WorkspaceApi.addStaff(ctx, owner, key, "علی", "5555", "LIMITED").getString("id")
        signIn(ownerId(), "1234")
        runBlocking { customers.insert(Customer(name = "مریم", phone = "09120000000")) }
        sync()

        newDevice()
        signIn(ali, "5555")
        sync()
        runBlocking { customers.delete(customers.findByPhone("09120000000")!!) }
        sync()
        // A staff member may not delete: the server refuses, the refusal is listed, the copy returns.
        assertEquals(1, SyncEngine.rejectedCount(ctx))
        assertEquals("customers", SyncEngine.rejectedRows(ctx)[0].r.table)
        assertEquals("مریم", runBlocking { customers.findByPhone("09120000000") }?.name)
    }

    @Test
    fun deletedRecordRestored() {
        WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "")
        val token = signIn(ownerId(), "1234")
        runBlocking { customers.insert(Customer(name = "مریم", phone = "09120000000")) }
        sync()
        runBlocking { customers.delete(customers.findByPhone("09120000000")!!) }
        sync()
        val deleted = WorkspaceApi.listDeleted(ctx, token).getJSONObject(0)
        assertEquals("مریم", deleted.getString("title"))
        assertEquals(1, WorkspaceApi.restore(ctx, token, deleted.getString("id")))
        sync()
        assertEquals("مریم", runBlocking { customers.findByPhone("09120000000") }?.name)
    }

    @Test
    fun logoutEndsTheSessionAndOpensTheLoginScreen() {
        WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "")
        val token = WorkspaceApi.login(ctx, key, ownerId(), "1234").getString("token")
        WorkspacePrefs.save(ctx, token, "رضا", "FULL", ownerId())
        val activity = Robolectric.buildActivity(WorkspaceLoginActivity::class.java).setup().get()
        GroupAccountShowMenu10(activity, token)()
        waitUntil("logout question") { ShadowDialog.getLatestDialog().isShowing }
        dialogView("بله")!!.performClick()
        assertEquals(null, WorkspacePrefs.token(ctx))
        assertEquals(WorkspaceLoginActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
        // The server session closes in the background; the old token is then refused.
        waitUntil("session closed") { runCatching { WorkspaceApi.listDeleted(ctx, token) }.exceptionOrNull() is WorkspaceApi.ApiException }
    }

    /** A phone whose owner had typed this workshop name (as the setup screen saves it) before signing in. */
    private fun ownerPhoneNamed(name: String) {
        newDevice()
        WorkshopPrefs.saveWorkshopInfo(ctx, name, "رضا", "", "", "", "", "")
        WorkshopPrefs.markSetupDone(ctx)
        WorkshopProfileSync.markOwnerEdit(ctx)
        signIn(ownerId(), "1234")
        sync()
        ctx.getSharedPreferences("group_sync", 0).edit().putBoolean("battery_asked", true).commit()
    }

    /** Opens the dashboard, which asks about the profile conflict, picks [option] and closes the dashboard. */
    private fun answerConflictOnTheDashboard(option: String) {
        // The prompt gate is process-wide: a screen an earlier test left open may still hold it.
        UpdateManager.promptGate.currentHolder()?.let { UpdateManager.promptGate.release(it) }
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        waitUntil("conflict question") { dialogView("مشخصات تعمیرگاه با سرور فرق دارد") != null }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerDialogItems)
        generateSequence(withText(list, option)) { it.parent as? View }.first { it.parent === list }.performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog's dismissal frees the gate
        dashboard.pause().stop().destroy()
    }

    /** WorkManager is process-wide and an earlier test's may linger: the app's next use starts its own. */
    private fun freshWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true; set(null, null) }
    }

    @Test
    fun workshopProfileConflictResolvedEitherWay() {
        // WorkManager as the manifest's startup provider starts it (useLocal kicks SyncWorker).
        freshWorkManager()
        WorkManager.initialize(ctx, Configuration.Builder().build())
        WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "")
        ownerPhoneNamed("آسا")
        // A second phone of the owner with another name: the server's profile differs, the owner chooses.
        ownerPhoneNamed("بهار")
        answerConflictOnTheDashboard("مشخصات این گوشی را به سرور بفرست («بهار»)")
        assertEquals("", SyncPrefs.profileConflict(ctx))
        sync()
        // A third phone sees this phone's profile on the server and takes it.
        ownerPhoneNamed("کوثر")
        answerConflictOnTheDashboard("مشخصات سرور را روی این گوشی بگذار («بهار»)")
        assertEquals("بهار", WorkshopPrefs.getWorkshopName(ctx))
        assertEquals("مشخصات سرور روی این گوشی گذاشته شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(application = CustomerApp::class)
    fun foregroundLoopAndSyncWorkerEachRunARound() {
        freshWorkManager()
        WorkspaceApi.bootstrap(ctx, key, "رضا", "1234", "")
        signIn(ownerId(), "1234")
        runBlocking { customers.insert(Customer(name = "مریم", phone = "09120000000")) }
        // A screen comes to the front: the app starts its foreground loop, whose first tick syncs.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        waitUntil("foreground round") { SyncPrefs.lastSyncedAt(ctx) > 0 }
        assertEquals(0, SyncEngine.pendingCount(ctx))
        val first = SyncPrefs.lastSyncedAt(ctx)
        // The app leaves the screen: the loop stops and SyncWorker runs the next round once online
        // (the update check, also waiting to be online, is not under test here).
        WorkManager.getInstance(ctx).cancelUniqueWork("app_update_check")
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        screen.pause().stop()
        waitUntil("worker round") { SyncPrefs.lastSyncedAt(ctx) > first &&
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("group_sync_now").get().single().state == WorkInfo.State.SUCCEEDED }
    }
}
