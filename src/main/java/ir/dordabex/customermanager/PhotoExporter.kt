package ir.dordabex.customermanager

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * خروجی گرفتن از عکس‌های برنامه: ساخت نام فایل، ذخیره در گالری گوشی،
 * نوشتن در یک آدرس مشخص یا در پوشهٔ انتخاب‌شده با SAF.
 */
object PhotoExporter {

    /**
     * بخش نام فایل از برچسب عکس: قسمت پیش از «—» آن = نوع عکس. نویسه‌های
     * غیرمجاز در نام فایل با فاصله و فاصله‌ها با «_» جایگزین می‌شوند
     * (حداکثر ۳۰ نویسه).
     */
    fun labelPart(label: String): String {
        // Only the text before the first '—' is used; with no '—' the whole label is used.
        val type = label.substringBefore('—').trim()
        val safe = type.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
        // Example: "Front/left — x" becomes "Front left" after the replace, then "Front_left".
        // Runs of spaces collapse to one '_'.
        return safe.replace(Regex("\\s+"), "_").trim('_').take(30)
    }

    fun extensionFor(path: String): String {
        // A missing dot gives "", and an extension that is not 3 or 4 chars long (like "gz") falls
        // back to "jpg".
        val ext = path.substringAfterLast('.', "").lowercase().let { if (it.length in 3..4) it else null }
            ?: "jpg"
        // The result is only ever jpg, png or webp, and "jpeg" becomes "jpg", so mimeFor never
        // gets anything else.
        return if (ext in setOf("jpg", "jpeg", "png", "webp")) if (ext == "jpeg") "jpg" else ext else "jpg"
    }

    fun mimeFor(ext: String): String = when (ext) {
        "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg"
    }

    /**
     * نام تمیز فایل: asa_{نوع عکس}_{زمان}_{ردیف}.{پسوند}
     * «نوع عکس» از بخش قبل «—» برچسب می‌آید و «زمان» از nowMillis ساخته
     * می‌شود؛ اگر نوع عکس خالی باشد حذف می‌شود.
     */
    fun fileName(label: String, index: Int, path: String, nowMillis: Long): String {
        // Locale.US keeps ASCII digits in file names whatever the device locale.
        val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(nowMillis))
        val part = labelPart(label)
        val base = if (part.isEmpty()) "asa_$time" else "asa_${part}_$time"
        // index is zero-based and the name is one-based: label "Front — x", index 0, "a.png" gives
        // "asa_Front_<time>_1.png".
        return "${base}_${index + 1}.${extensionFor(path)}"
    }

    fun readBytes(context: Context, path: String): ByteArray? {
        return try {
            val file = File(path)
            // path may be a file path or a content URI string. Any read failure returns null.
            if (file.exists()) file.readBytes()
            else context.contentResolver.openInputStream(Uri.parse(path))?.use { it.readBytes() }
        } catch (_: Exception) { null }
    }

    /** ذخیرهٔ مستقیم در گالری فقط روی اندروید ۱۰ به بالا ممکن است. */
    val savesDirectlyToGallery: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * ذخیرهٔ مستقیم در گالریِ گوشی (فقط اندروید ۱۰ به بالا) در پوشهٔ
     * Pictures/AsaGarage. اگر نوشتن شکست بخورد، ردیف ساخته‌شده پاک می‌شود.
     */
    fun saveToGallery(context: Context, path: String, name: String): Boolean {
        if (!savesDirectlyToGallery) return false
        val bytes = readBytes(context, path) ?: return false
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mimeFor(extensionFor(name)))
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$GALLERY_DIR")
            // Pending keeps the entry hidden from other apps until the update below clears it
            // after the bytes are written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false
        return try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("no stream")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            true
        } catch (_: Exception) {
            // Removes the half-written pending entry. A failing delete is ignored so the result
            // stays false.
            try { resolver.delete(uri, null, null) } catch (_: Exception) {}
            false
        }
    }

    /** نوشتن بایت‌های عکس در یک آدرس مشخص. */
    fun writeToUri(context: Context, path: String, dest: Uri): Boolean {
        return try {
            val bytes = readBytes(context, path) ?: return false
            context.contentResolver.openOutputStream(dest)?.use { it.write(bytes) } ?: error("no stream")
            true
        } catch (_: Exception) { false }
    }

    /**
     * ذخیره در پوشهٔ دلخواه (با SAF): برای هر جفت (مسیرِ عکسِ خودِ برنامه، نامِ
     * تمیز فایل) یک فایل در پوشهٔ انتخاب‌شده می‌سازد.
     * تعداد فایل‌های ساخته‌شده را برمی‌گرداند.
     */
    fun saveToTree(context: Context, tree: Uri, items: List<Pair<String, String>>): Int {
        val dir = DocumentFile.fromTreeUri(context, tree) ?: return 0
        var done = 0
        for ((path, name) in items) {
            try {
                val bytes = readBytes(context, path) ?: continue
                // The display name is passed without its extension; the MIME type stands for the
                // file type.
                val child = dir.createFile(mimeFor(extensionFor(name)), name.substringBeforeLast('.')) ?: continue
                context.contentResolver.openOutputStream(child.uri)?.use { it.write(bytes) }
                done++
            } catch (_: Exception) { }
        }
        return done
    }

    private const val GALLERY_DIR = "AsaGarage"
}
