package ir.dordabex.customermanager

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/**
 * Starts the app as the launcher does: the package manager's launch intent from the manifest, the
 * real CustomerApp, then each screen the app starts on its own (the splash moves on after 1.5 s).
 * Every screen reached prints its visible texts and is drawn to target/screens/NN_Name.png.
 *
 *     mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {

    private val out = File("target/screens").apply { mkdirs() }

    @Test
    fun launcherStartsTheAppAndReachesItsFirstScreens() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(CustomerApp::class.java, app.javaClass)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("no launcher activity in the manifest", intent)

        val reached = mutableListOf<String>()
        while (intent != null && reached.size < 6) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            // A screen that finishes in onCreate goes no further, as on a device.
            val controller = Robolectric.buildActivity(cls, intent).create()
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            val activity = controller.get()
            // Timers the screen posted (the splash waits 1.5 s) run before the next screen is taken.
            ShadowLooper.idleMainLooper(1_600, java.util.concurrent.TimeUnit.MILLISECONDS)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            reached += cls.simpleName
            report(reached.size, activity)
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Screens reached: " + reached.joinToString(" → "))
        assertEquals("SplashActivity", reached.first())
        // A fresh install has no workshop yet, so the dashboard sends the user to the setup wizard.
        assert(reached.containsAll(listOf("DashboardActivity", "SetupWizardActivity"))) { reached.toString() }
    }

    private fun report(n: Int, activity: Activity) {
        val decor = activity.window.decorView
        val texts = mutableListOf<String>()
        collectTexts(decor, texts)
        println("── ${activity.javaClass.simpleName} ──")
        texts.forEach { println("  $it") }

        val metrics = activity.resources.displayMetrics
        if (decor.width == 0 || decor.height == 0) {
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY),
            )
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(out, "%02d_%s.png".format(n, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  → ${file.path}")
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString().replace('\n', ' ')
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
