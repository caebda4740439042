/*
 * Builds a themed context, inflates every layout file through its generated view-binding class by
 * reflection, and looks up every resource name found under the source res directory, checking that
 * each one resolves to an id. Layouts whose binding class cannot be loaded are gathered and
 * asserted together at the end, so one missing binding does not hide the rest. Both tests read
 * src/main/res relative to the working directory.
 */
package ir.dordabex.customermanager

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Every layout inflates through its binding with the app theme; every app resource the code names resolves. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Wrapping the application in the app theme lets theme attributes in the layouts resolve
     * during inflation.
     */
    private val context = ContextThemeWrapper(
        RuntimeEnvironment.getApplication(), R.style.Theme_CustomerSmsApp)

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val inflater = LayoutInflater.from(context)
        val layouts = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        val notBuilt = mutableListOf<String>()
        for (name in layouts) {
            // A file name maps to its binding class, so activity_main gives ActivityMainBinding.
            val binding = name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding"
            val cls = runCatching { Class.forName("ir.dordabex.customermanager.databinding.$binding") }.getOrNull()
            if (cls == null) { notBuilt += name; continue }
            // view_bottom_nav is inflated through the two-argument inflate with a FrameLayout
            // parent; every other layout uses the one-argument form.
            val root = if (name == "view_bottom_nav") {
                android.widget.FrameLayout(context).also {
                    cls.getMethod("inflate", LayoutInflater::class.java, android.view.ViewGroup::class.java)
                        .invoke(null, inflater, it)
                }
            } else {
                cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
            }
            assertNotNull(name, root)
        }
        assertEquals(emptyList<String>(), notBuilt)
    }

    @Test
    fun everyAppResourceResolves() {
        val res = context.resources
        for (type in listOf("drawable", "color", "anim", "font", "xml", "array", "string", "style")) {
            // Directories whose names start with the type, such as drawable and drawable-v24,
            // supply their file names without extension.
            val names = File("src/main/res").listFiles()!!.filter { it.name.startsWith(type) }
                .flatMap { dir -> dir.list()!!.map { it.substringBefore('.') } }
                .ifEmpty { if (type in setOf("color", "array", "string", "style")) valuesNames(type) else emptyList() }
            for (name in names) {
                // getIdentifier returns 0 for a name it cannot find.
                val id = res.getIdentifier(name, type, context.packageName)
                assert(id != 0) { "$type/$name" }
                when (type) {
                    "drawable" -> assertNotNull(name, context.getDrawable(id))
                    "color" -> context.getColor(id)
                    "string" -> assertEquals(name, id, res.getIdentifier(name, "string", context.packageName))
                }
            }
        }
    }

    private fun valuesNames(type: String): List<String> {
        // Arrays match both array and string-array tags, and the name attribute is captured.
        val tag = if (type == "array") "(?:string-)?array" else type
        return File("src/main/res/values").listFiles()!!.flatMap { file ->
            Regex("<$tag name=\"([^\"]+)\"").findAll(file.readText()).map { it.groupValues[1] }.toList()
        }
    }
}
