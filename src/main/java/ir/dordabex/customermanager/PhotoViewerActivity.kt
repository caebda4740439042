/*
 * Shows a list of photos passed in by Intent, one at a time, with previous/next stepping and
 * actions to save the current photo or all of them. The photo paths, labels and currentIndex are
 * shared by the display code, the save code and both result callbacks. If PhotoExporter saves
 * straight to the gallery, saving runs on a background coroutine. Otherwise a system picker runs:
 * a create-document dialog for one photo, a folder picker for all. currentIndex is kept across
 * recreation through the saved instance state.
 */
package ir.dordabex.customermanager

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityPhotoViewerBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fullscreen viewer for repair photos with save actions. */
class PhotoViewerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPhotoViewerBinding
    private var paths: List<String> = emptyList()
    private var labels: List<String> = emptyList()
    private var currentIndex = 0

    // Holds pending file name for createDocument before saving
    private var pendingSaveName = ""

    /**
     * Reads paths[currentIndex] when the result arrives, not when the picker opened, so it saves
     * whichever photo is current at that moment.
     */
    private val createDocument: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("image/jpeg")
    ) { uri ->
        uri ?: return@registerForActivityResult
        val src = paths[currentIndex]
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                PhotoExporter.writeToUri(this@PhotoViewerActivity, src, uri)
            }
            toast(if (ok) "عکس ذخیره شد" else "ذخیره عکس ناموفق بود")
        }
    }

    /**
     * The toast reports the count PhotoExporter returns against the total, e.g. 2 of 3 when one
     * write fails.
     */
    private val pickTree: ActivityResultLauncher<Uri?> = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri ?: return@registerForActivityResult
        lifecycleScope.launch {
            val items = namedItems()
            val count = withContext(Dispatchers.IO) {
                PhotoExporter.saveToTree(this@PhotoViewerActivity, uri, items)
            }
            toast("$count از ${items.size} عکس ذخیره شد")
        }
    }

    /**
     * Pairs each path with its export file name. One timestamp is taken for the whole batch, so
     * every name in a single save shares the same time. A missing label becomes an empty string.
     */
    fun namedItems(): List<Pair<String, String>> {
        val time = System.currentTimeMillis()
        return paths.mapIndexed { i, p ->
            val label = labels.getOrNull(i).orEmpty()
            p to PhotoExporter.fileName(label, i, p, time)
        }
    }

    private fun savePhoto(all: Boolean) {
        // For a single save only the current entry is kept; onCreate has already finished the
        // activity when paths is empty, so the index exists.
        val items  = namedItems().let { if (all) it else listOf(it[currentIndex]) }
        if (PhotoExporter.savesDirectlyToGallery) {
            lifecycleScope.launch {
                val saved = withContext(Dispatchers.IO) {
                    items.count { (p, n) -> PhotoExporter.saveToGallery(this@PhotoViewerActivity, p, n) }
                }
                toast(
                    when {
                        saved == 0 -> "ذخیره عکس ناموفق بود"
                        saved == 1 && items.size == 1 -> "عکس در گالری ذخیره شد (پوشه AsaGarage)"
                        else -> "$saved از ${items.size} عکس در گالری ذخیره شد (پوشه AsaGarage)"
                    }
                )
            }
        } else if (all) {
            // Saving all without direct gallery access asks the user for a destination folder.
            launchLocked(pickTree, null)
        } else {
            val name = items.first().second
            pendingSaveName = name
            launchLocked(createDocument, name)
        }
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        paths   = intent.getStringArrayListExtra(EXTRA_PATHS) ?: emptyList()
        labels  = intent.getStringArrayListExtra(EXTRA_LABELS) ?: emptyList()
        // The Intent gives the start index, a saved index overrides it, and the result is clamped.
        // With 5 paths, a start of 9 becomes 4. With no paths, the range is 0..0.
        currentIndex = intent.getIntExtra(EXTRA_START_INDEX, 0)
            .let { savedInstanceState?.getInt(KEY_CURRENT_INDEX, it) ?: it }
            .coerceIn(0, maxOf(0, paths.lastIndex))

        // Must run before showCurrent, which indexes paths directly.
        if (paths.isEmpty()) { finish(); return }

        binding.buttonCloseViewer.setOnClickListener { finish() }
        binding.buttonSavePhoto.setOnClickListener { savePhoto(all = false) }
        binding.buttonSaveAll.setOnClickListener { savePhoto(all = true) }
        // Save-all is hidden when only one photo exists.
        binding.buttonSaveAll.visibility =
            if (paths.size > 1) View.VISIBLE else View.GONE
        binding.imageFull.setOnClickListener { finish() }

        binding.buttonPrevImage.setOnClickListener {
            if (currentIndex > 0) { currentIndex--; showCurrent() }
        }
        binding.buttonNextImage.setOnClickListener {
            if (currentIndex < paths.lastIndex) { currentIndex++; showCurrent() }
        }

        showCurrent()
    }

    /**
     * A path that RepairPhotoStorage reports as existing is loaded as a file URI. Any other path
     * is parsed as a URI string. If loading throws, the launcher logo is shown instead.
     */
    private fun showCurrent() {
        val path = paths[currentIndex]
        try {
            if (RepairPhotoStorage.exists(path)) {
                binding.imageFull.setImageURI(Uri.fromFile(File(path)))
            } else {
                binding.imageFull.setImageURI(Uri.parse(path))
            }
        } catch (_: Exception) {
            binding.imageFull.setImageResource(R.drawable.ic_launcher_logo)
        }
        // The counter is 1-based, so index 2 of 5 photos displays 3 of 5 in Persian digits.
        binding.textImageCounter.text =
            "${PersianDateUtils.toPersianDigits((currentIndex + 1).toString())} از ${PersianDateUtils.toPersianDigits(paths.size.toString())}"
        binding.textImageInfo.text = labels.getOrNull(currentIndex).orEmpty()
        binding.textImageInfo.visibility =
            if (binding.textImageInfo.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val multi = paths.size > 1
        binding.buttonPrevImage.visibility = if (multi) View.VISIBLE else View.GONE
        binding.buttonNextImage.visibility = if (multi) View.VISIBLE else View.GONE
        // The arrows stay visible but are disabled at either end, matching the bounds checks in
        // their click listeners.
        binding.buttonPrevImage.isEnabled = currentIndex > 0
        binding.buttonNextImage.isEnabled = currentIndex < paths.lastIndex
    }

    /**
     * Lets onCreate restore the viewed photo after recreation, such as on rotation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_INDEX, currentIndex)
    }

    companion object {
        private const val KEY_CURRENT_INDEX = "current_index"
        /**
         * Paths and labels are string array lists matched by index; the start index is an int.
         */
        const val EXTRA_PATHS       = "photo_paths"
        const val EXTRA_LABELS      = "photo_labels"
        const val EXTRA_START_INDEX = "start_index"
    }
}
