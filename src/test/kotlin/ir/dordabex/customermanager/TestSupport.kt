package ir.dordabex.customermanager

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import ir.dordabex.customermanager.TestSupport.app
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** What the tests share: the app, the paid state they begin behind, waiting on the main looper, views. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Tests begin behind the licence gate: a checked, active professional licence as the app stores it. */
    fun makePaid(key: String = "TEST-KEY", plan: String = "PROFESSIONAL") {
        app.getSharedPreferences("garageos_license", Context.MODE_PRIVATE).edit()
            .putString("license_key", key).putString("last_status", "ACTIVE")
            .putString("plan_code", plan).putLong("last_check_millis", System.currentTimeMillis())
            .commit()
    }

    /** WorkManager is process-wide: the next test's app starts its own. */
    fun resetWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true; set(null, null) }
    }

    /** Closes the database singleton, so the next test opens a fresh one. */
    fun closeDatabase() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }

    /** Runs the main looper until [cond] holds (exceptions count as not yet), at most 20 s. */
    fun waitUntil(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(cond).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what (${ShadowToast.getTextOfLatestToast()})")
            Thread.sleep(20)
        }
    }

    /** [v] and all views under it; a RecyclerView is laid out first so that its rows exist. */
    fun views(v: View): List<View> {
        if (v is RecyclerView) { v.measure(0, 0); v.layout(0, 0, 1000, 3000) }
        return listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** The phone gets a validated internet connection, which WorkManager's CONNECTED constraint waits for. */
    fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /** The input under [root] with this hint. */
    fun field(root: View, hint: String): EditText = views(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    fun withText(root: View, text: String): View? =
        views(root).firstOrNull { it is TextView && it.text.toString() == text }

    /** The latest dialog's view holding exactly [text]. */
    fun dialogView(text: String): View? = ShadowDialog.getLatestDialog()?.window?.decorView?.let { withText(it, text) }
}

/** Starts [cls] with [intent]'s extras and lets it settle. */
internal fun <A : AppCompatActivity> openScreen(cls: Class<A>, intent: Intent = Intent()): A =
    Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get().also { waitUntil { true } }

/** Opens the screen the app started last, after checking it is [cls]. */
internal fun <A : AppCompatActivity> openStarted(cls: Class<A>): A {
    waitUntil("${cls.simpleName} started") { shadowOf(app).peekNextStartedActivity() != null }
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(cls.name, intent.component?.className)
    return openScreen(cls, intent)
}

/** The dashboard of a workshop set up, whose user allowed notifications (so it asks for nothing). */
internal fun openDashboard(): DashboardActivity {
    WorkshopPrefs.markSetupDone(app)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return openScreen(DashboardActivity::class.java)
}

/** The dashboard and the screen its card [card] opens; [first] runs before the tap. */
internal fun <A : AppCompatActivity> fromDashboard(card: Int, cls: Class<A>, first: () -> Unit = {}): A {
    val dashboard = openDashboard()
    first()
    dashboard.findViewById<View>(card).performClick()
    return openStarted(cls)
}

/** Clicks [v], or the nearest view holding it that takes clicks (a list row). */
internal fun clickUp(v: View?) {
    var c = v ?: throw AssertionError("nothing to click")
    while (!c.hasOnClickListeners()) c = c.parent as View
    c.performClick()
    waitUntil { true }
}

/** Taps the latest dialog's view showing [text] (a button, or a list row). */
internal fun tapDialog(text: String) = clickUp(dialogView(text))

/** The user puts off the update screen [intent] opens (the stub offers a newer version) with «بعداً». */
internal fun putOffUpdate(intent: Intent) {
    val update = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()
    clickUp(withText(update.get().window.decorView, "بعداً"))
    update.pause().stop().destroy()
}

/** The first text under [list] that starts with [name]. */
internal fun rowOf(list: View, name: String) = views(list).firstOrNull { it is TextView && it.text.startsWith(name) }
