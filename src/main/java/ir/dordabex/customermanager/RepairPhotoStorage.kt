/*
 * Turns picked or captured images into downscaled JPEG files in the app's internal files
 * directory, and manages those files by their absolute path. saveFromUri reads the URI twice
 * through decodeScaled, first for the bounds and then for a sampled bitmap, and writes the result
 * as a file. encodeToBase64 and the two decodeFrom methods move file contents to and from raw
 * bytes or Base64 text. Every public method catches exceptions and reports failure as null, false
 * or an empty name instead of throwing.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileOutputStream

/**
 * پردازش و ذخیره‌سازی فایلی عکس‌های تعمیر — داخل حافظهٔ داخلی اپ.
 * خود تصاویر در دیتابیس نگه داشته نمی‌شوند؛ فقط مسیر فایل ذخیره می‌شود.
 */
object RepairPhotoStorage {

    /** حداکثر طول ضلع تصویر ذخیره‌شده (پیکسل). */
    private const val MAX_DIMENSION = 1280
    /**
     * Quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private const val JPEG_QUALITY = 85
    private const val FOLDER_NAME = "repair_photos"

    /**
     * Resolves the photo folder and creates it on demand, so every writer can open a file there
     * without checking first.
     */
    private fun photosDir(context: Context): File {
        val dir = File(context.filesDir, FOLDER_NAME)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * تصویر را از URI می‌خواند، کوچک می‌کند و به‌صورت JPEG
     * داخل حافظهٔ داخلی ذخیره می‌کند. مسیر فایل نهایی را برمی‌گرداند.
     */
    fun saveFromUri(context: Context, sourceUri: Uri, intakeId: Long): String? {
        return try {
            val bitmap = decodeScaled(context, sourceUri) ?: return null
            // Intake id plus the current millisecond keeps names apart between intakes and between
            // repeated saves for one intake.
            val fileName = "photo_${intakeId}_${System.currentTimeMillis()}.jpg"
            val outFile = File(photosDir(context), fileName)
            FileOutputStream(outFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)
            }
            // Frees the bitmap's pixel memory once the JPEG is written; an exception before this
            // point skips it and goes to the catch.
            bitmap.recycle()
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when the URI can't be opened or its contents can't be decoded as an image.
     */
    private fun decodeScaled(context: Context, uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // First pass decodes only the header, which fills outWidth and outHeight without
        // allocating pixels.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val w = opts.outWidth
        val h = opts.outHeight
        var sample = 1
        // Doubles the sample size until both sides fit within MAX_DIMENSION; for 4000x3000 it goes
        // 1, 2, 4, so the image decodes at 1000x750.
        while (w / sample > MAX_DIMENSION || h / sample > MAX_DIMENSION) sample *= 2
        val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
        // Second pass opens a fresh stream, because the first one was consumed and closed by use.
        return context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts2)
        }
    }

    fun exists(path: String): Boolean =
        try { File(path).exists() } catch (e: Exception) { false }

    fun delete(path: String) {
        try {
            val f = File(path)
            // Removes only files whose absolute path contains the folder name; missing files and
            // other paths are ignored without error.
            if (f.exists() && f.absolutePath.contains(FOLDER_NAME)) f.delete()
        } catch (_: Exception) {}
    }

    /** تبدیل فایل عکس به رشتهٔ Base64 یکپارچه */
    fun encodeToBase64(path: String): String? {
        return try {
            val f = File(path)
            // NO_WRAP produces a single line with no breaks, matching the flag decodeFromBase64
            // uses to read it back.
            if (f.exists()) Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) else null
        } catch (e: Exception) {
            null
        }
    }

    /** ذخیرهٔ بایت‌ها به‌صورت فایل عکس در پوشهٔ عکس‌ها */
    fun decodeFromBytes(context: Context, bytes: ByteArray, originalName: String): String? {
        return try {
            // فقط نام فایل استفاده می‌شود تا نوشتن بیرون از پوشهٔ عکس‌ها ممکن نباشد
            val fileName = File(originalName).name.ifEmpty { "photo_restored_${System.currentTimeMillis()}.jpg" }
            val outFile = File(photosDir(context), fileName)
            // An existing file with the same name in the folder is overwritten.
            FileOutputStream(outFile).use { it.write(bytes) }
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    fun decodeFromBase64(context: Context, base64: String, originalName: String): String? {
        return try {
            // Malformed Base64 throws here, so null is returned before any file is created.
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            // فقط نام فایل استفاده می‌شود تا نوشتن بیرون از پوشهٔ عکس‌ها ممکن نباشد
            val fileName = File(originalName).name.ifEmpty { "photo_restored_${System.currentTimeMillis()}.jpg" }
            val outFile = File(photosDir(context), fileName)
            FileOutputStream(outFile).use { it.write(bytes) }
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    fun fileNameOf(path: String): String = try { File(path).name } catch (e: Exception) { "" }
}
