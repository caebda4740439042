package ir.dordabex.customermanager

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.app.AlertDialog
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ir.dordabex.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowAlertDialog
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// The JDK's TLS on both ends: with Conscrypt first, the stub server's JSSE cannot set up its EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Process-wide state the app keeps in objects: each test (and the next test class) starts without it. */
    @Before @After
    fun forgetProcessState() {
        DatabaseVersionGuard::class.java.getDeclaredField("cachedResult").apply { isAccessible = true }
            .set(DatabaseVersionGuard, null)
        UpdateManager.onScreenClosed(ctx, 0, false)
    }

    @Before
    fun setUp() {
        StubServer.start()
        // A validated internet connection, which WorkManager's CONNECTED constraint waits for.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val exec = Executors.newFixedThreadPool(2)
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, Configuration.Builder().setExecutor(exec).build(),
            WorkManagerTaskExecutor(exec), true))
    }

    /** Publishes a release on the stub's update host (the installed app is versionCode 86). */
    private fun publish(versionCode: Int, minSupported: Int, sha256: String? = null) {
        val conn = URL("https://updates.example/_stub/release").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.outputStream.use {
            it.write(("{\"versionCode\":$versionCode,\"versionName\":\"12.${versionCode - 32}\"," +
                "\"minSupportedVersionCode\":$minSupported" +
                (if (sha256 != null) ",\"sha256\":\"$sha256\"" else "") + "}").toByteArray())
        }
        assertEquals(200, conn.responseCode)
        conn.inputStream.close()
    }

    private fun root(a: android.app.Activity) = a.window.decorView

    @Test
    fun periodicCheckFindsNewerVersionAndNotifies() {
        publish(87, 80)
        val done = SettableFuture.create<Void>().apply { set(null) }
        val exec = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, exec, WorkManagerTaskExecutor(exec), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> done }, { _, _, _ -> done })

        val result = runBlocking { UpdateCheckWorker(ctx, params).doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("نسخه\u200cی جدید آماده است", shadowOf(posted[0]).contentTitle)
        assertEquals(87, UpdateManager.pendingFor(ctx)?.manifest?.versionCode)
    }

    @Test
    fun updateScreenDownloadsVerifiesAndInstalls() {
        publish(87, 80)
        UpdateManager.record(ctx, UpdateManager.fetchManifest())
        val a = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()

        withText(root(a), "دانلود و نصب")!!.performClick()
        waitUntil("ready page") { withText(root(a), "آماده\u200cی نصب") != null }

        val apk = UpdateManager.reusableApk(ctx, UpdateManager.pendingFor(ctx)!!.manifest)
        assertEquals(12L * 1024 * 1024, apk!!.length())
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        withText(root(a), "نصب")!!.performClick()
        val sessions = ctx.packageManager.packageInstaller.allSessions
        assertEquals(listOf(ctx.packageName), sessions.map { it.appPackageName })
    }

    @Test
    fun wrongSha256FailsWithTheAppsMessage() {
        publish(87, 80, sha256 = "0".repeat(64))
        UpdateManager.record(ctx, UpdateManager.fetchManifest())
        val a = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()

        withText(root(a), "دانلود و نصب")!!.performClick()
        waitUntil("failed page") { withText(root(a), "تلاش دوباره") != null }

        assertNotNull(withText(root(a), "دانلود ناموفق بود"))
        assertTrue(texts(root(a)).any { it.startsWith("فایل دانلودشده با نسخه\u200cی منتشرشده یکی نبود") })
        assertNull(UpdateManager.reusableApk(ctx, UpdateManager.pendingFor(ctx)!!.manifest))
    }

    @Test
    fun forcedUpdateBlocksTheApp() {
        publish(90, 88)
        UpdateManager.record(ctx, UpdateManager.fetchManifest())
        assertTrue(UpdateManager.pendingFor(ctx)!!.forced)

        // Any screen the user reaches opens the update screen on resume.
        val other = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        UpdateManager.onActivityResumed(other)
        assertEquals(UpdateActivity::class.java.name,
            shadowOf(other).nextStartedActivity.component?.className)

        val upd = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        assertNotNull(withText(root(upd), "به\u200cروزرسانی لازم است"))
        assertNull(withText(root(upd), "بعداً"))
        upd.onBackPressedDispatcher.onBackPressed()
        assertFalse(upd.isFinishing)
    }

    @Test
    fun splashShowsTheDowngradeNoticeWhenTheDatabaseIsNewer() {
        ctx.getDatabasePath("customer_database").apply { parentFile!!.mkdirs() }.let { f ->
            SQLiteDatabase.openOrCreateDatabase(f, null).use { it.version = APP_DB_VERSION + 1 }
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val notice = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("نسخه برنامه قدیمی‌تر از اطلاعات شماست", shadowOf(notice).title)
        // The splash no longer moves on to the dashboard; the notice offers the download site.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertNull(shadowOf(splash).nextStartedActivity)
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(UpdateManager.siteApkUrl(), shadowOf(splash).nextStartedActivity.dataString)
        assertTrue(notice.isShowing)
    }
}
