package ir.dordabex.customermanager

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import ir.dordabex.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText

@RunWith(RobolectricTestRunner::class)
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
    fun startStub() {
        StubServer.start()
    }

    /** The stub's own release again, and the next test's app starts its own WorkManager. */
    @After
    fun endTheApp() {
        publish(87, 80)
        TestSupport.resetWorkManager()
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

    /** The user opens a screen: CustomerApp asks the update host on its resume and opens the update screen over it. */
    private fun updateScreen(): UpdateActivity {
        val faq = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        waitUntil("update screen") { shadowOf(faq).peekNextStartedActivity() != null }
        val intent = shadowOf(faq).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
    }

    @Test
    fun periodicCheckFindsNewerVersionAndNotifies() {
        // The app schedules the check at its start; it runs once the phone is online (the stub offers 87).
        TestSupport.goOnline()
        val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitUntil("notified") { notifications.allNotifications.isNotEmpty() }
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("نسخه\u200cی جدید آماده است", shadowOf(notifications.allNotifications[0]).contentTitle)
        assertEquals(87, UpdateManager.pendingFor(ctx)?.manifest?.versionCode)
    }

    @Test
    fun updateScreenDownloadsVerifiesAndInstalls() {
        TestSupport.goOnline()
        val a = updateScreen()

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
        TestSupport.goOnline()
        val a = updateScreen()

        withText(root(a), "دانلود و نصب")!!.performClick()
        waitUntil("failed page") { withText(root(a), "تلاش دوباره") != null }

        assertNotNull(withText(root(a), "دانلود ناموفق بود"))
        assertTrue(texts(root(a)).any { it.startsWith("فایل دانلودشده با نسخه\u200cی منتشرشده یکی نبود") })
        assertNull(UpdateManager.reusableApk(ctx, UpdateManager.pendingFor(ctx)!!.manifest))
    }

    @Test
    fun forcedUpdateBlocksTheApp() {
        publish(90, 88)
        // Any screen the user reaches opens the update screen on resume; it cannot be put off.
        val upd = updateScreen()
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
