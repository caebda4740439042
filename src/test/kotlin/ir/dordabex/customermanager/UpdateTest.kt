package ir.dordabex.customermanager

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
// The JDK's TLS on both ends: with Conscrypt first, the stub server's JSSE cannot set up its EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
        // Process-wide state the app keeps in objects; each test is a fresh start.
        DatabaseVersionGuard::class.java.getDeclaredField("cachedResult").apply { isAccessible = true }
            .set(DatabaseVersionGuard, null)
        // A validated internet connection, which WorkManager's CONNECTED constraint waits for.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val exec = Executors.newFixedThreadPool(2)
        UpdateManager::class.java.getDeclaredField("screenOpen").apply { isAccessible = true }.setBoolean(UpdateManager, false)
        UpdateManager.promptGate.releaseOwner("update")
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

    private fun View.findText(text: String): TextView? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
        return null
    }

    private fun View.hasTextStarting(prefix: String): Boolean {
        if (this is TextView && text.toString().startsWith(prefix)) return true
        if (this is ViewGroup) for (i in 0 until childCount) if (getChildAt(i).hasTextStarting(prefix)) return true
        return false
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; work " +
                androidx.work.WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("app_update_download").get())
            Thread.sleep(50)
        }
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

        root(a).findText("دانلود و نصب")!!.performClick()
        waitFor("ready page") { root(a).findText("آماده\u200cی نصب") != null }

        val apk = UpdateManager.reusableApk(ctx, UpdateManager.pendingFor(ctx)!!.manifest)
        assertEquals(12L * 1024 * 1024, apk!!.length())
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        root(a).findText("نصب")!!.performClick()
        val sessions = ctx.packageManager.packageInstaller.allSessions
        assertEquals(listOf(ctx.packageName), sessions.map { it.appPackageName })
    }

    @Test
    fun wrongSha256FailsWithTheAppsMessage() {
        publish(87, 80, sha256 = "0".repeat(64))
        UpdateManager.record(ctx, UpdateManager.fetchManifest())
        val a = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()

        root(a).findText("دانلود و نصب")!!.performClick()
        waitFor("failed page") { root(a).findText("تلاش دوباره") != null }

        assertNotNull(root(a).findText("دانلود ناموفق بود"))
        assertTrue(root(a).hasTextStarting("فایل دانلودشده با نسخه\u200cی منتشرشده یکی نبود"))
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
        assertNotNull(root(upd).findText("به\u200cروزرسانی لازم است"))
        assertNull(root(upd).findText("بعداً"))
        upd.onBackPressedDispatcher.onBackPressed()
        assertFalse(upd.isFinishing)
    }
}
