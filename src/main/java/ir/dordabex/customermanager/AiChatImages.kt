package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File

/** Stores full-quality chat images on disk and serves downscaled bitmaps
 *  for inline display. */
object AiChatImages {

    /**
     * Subdirectory of the app's private files directory that holds every stored chat image.
     */
    private const val DIR = "ai_chat_images"

    /**
     * Created on each access, so writes still work if the directory was removed.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }

    /** Saves decoded JPEG bytes, returns the stored filename (null on error). */
    fun save(context: Context, base64: String): String? = try {
        // The random suffix keeps names apart when two saves land in the same millisecond.
        val name = "img_${System.currentTimeMillis()}_${(0..9999).random()}.jpg"
        File(dir(context), name).writeBytes(Base64.decode(base64, Base64.NO_WRAP))
        name
    } catch (_: Exception) {
        null
    }

    fun file(context: Context, name: String): File? =
        File(dir(context), name).takeIf { it.exists() }

    /** Full-quality base64 of a stored image (null if missing or on error). */
    fun readBase64(context: Context, name: String): String? = try {
        file(context, name)?.readBytes()?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    } catch (_: Exception) {
        null
    }

    /** Downscaled bitmap for inline display (prevents decode OOM/jank). */
    fun decodeThumb(context: Context, name: String, maxPx: Int = 600): Bitmap? {
        val f = file(context, name) ?: return null
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Bounds-only pass reads the dimensions without allocating pixels; if unreadable,
            // outWidth stays -1 and sample stays 1.
            BitmapFactory.decodeFile(f.path, bounds)
            var sample = 1
            // Doubles until both sides fit, e.g. 2400x1800 with maxPx 600 gives sample 4, about
            // 600x450.
            while (bounds.outWidth / sample > maxPx || bounds.outHeight / sample > maxPx) sample *= 2
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (_: Exception) {
            null
        }
    }

    /** Restores one image file (name whitelisted against path traversal).
     *  Returns false on any error. */
    fun restore(context: Context, name: String, base64: String): Boolean =
        if (!Regex("^[A-Za-z0-9_.-]+$").matches(name)) false
        else try {
            File(dir(context), name).writeBytes(Base64.decode(base64, Base64.NO_WRAP))
            true
        } catch (_: Exception) {
            false
        }

    /** Deletes stored images not in [keep]. */
    fun deleteExcept(context: Context, keep: Set<String>) {
        try {
            // With an empty keep set, every stored image is deleted.
            dir(context).listFiles()?.forEach { if (it.name !in keep) it.delete() }
        } catch (_: Exception) {
        }
    }
}
