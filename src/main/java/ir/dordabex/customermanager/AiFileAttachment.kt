package ir.dordabex.customermanager

import org.json.JSONObject

/**
 * [AiFileAttachment] — استخراج و بستهٔ متن پیوست.
 *
 * فقط فایل‌های متنی پشتیبانی می‌شوند؛ برای عکس یا اسکن کاربر به گزینهٔ «تصویر»
 * راهنمایی می‌شود.
 */
object AiFileAttachment {

    /** حداکثر حجم خام فایل (۱MB). */
    const val MAX_BYTES = 1_000_000
    /** حداکثر کاراکتر متن استخراج‌شده. */
    const val MAX_CHARS = 12_000

    private val EXTENSIONS = setOf("txt", "csv", "tsv", "json", "log", "md", "xml", "ini", "yaml", "yml")

    sealed class Result {
        data class Ok(val file: File) : Result()
        data class Rejected(val reason: String) : Result()
    }

    data class File(val name: String, val text: String, val truncated: Boolean)

    /**
     * The check ignores case; a name without a dot has an empty extension and is rejected.
     */
    fun isSupported(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in EXTENSIONS

    /**
     * The checks run from cheapest to costliest, so an oversized or binary file is never decoded.
     */
    fun build(name: String, bytes: ByteArray): Result {
        if (!isSupported(name)) {
            return Result.Rejected(
                "فعلاً فقط فایل متنی (txt، csv، json، log) پشتیبانی می\u200cشود. " +
                        "برای عکس یا اسکن از گزینه «تصویر» استفاده کنید.",
            )
        }
        if (bytes.size > MAX_BYTES) return Result.Rejected("حجم فایل بیش از ۱ مگابایت است.")
        // NUL یکی از نشانه‌های باینری بودن است.
        if (bytes.any { it == 0.toByte() }) return Result.Rejected("این فایل متنی خوانا نیست.")

        // A leading byte-order mark is dropped so it is not counted or passed to the model.
        val rawText = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        // بیش از ۵٪ کاراکتر جایگزین یعنی فایل UTF-8 نیست.
        val replacements = rawText.count { it == '\uFFFD' }
        // For example, 51 replacement characters in 1000 characters (1020 > 1000) is rejected,
        // while 50 passes.
        if (replacements * 20 > rawText.length) return Result.Rejected("این فایل متنی خوانا نیست (کدگذاری UTF-8 ندارد).")
        // Empty input, or a file that is only a BOM, ends up here.
        if (rawText.isBlank()) return Result.Rejected("فایل خالی است.")

        // The limit counts UTF-16 chars, not bytes.
        val truncated = rawText.length > MAX_CHARS
        val text = if (truncated) rawText.take(MAX_CHARS) else rawText
        return Result.Ok(File(name = name, text = text, truncated = truncated))
    }

    /** متنی که به مدل داده می‌شود. */
    fun forModel(f: File): String =
        "[فایل ضمیمه: ${f.name}]\n${f.text}" +
                if (f.truncated) "\n[… ادامه فایل به\u200cدلیل حجم نیامده است]" else ""

    // ── تبدیل به/از JSON ────────────────────────────────────────

    fun toJson(f: File): String = JSONObject()
        .put("name", f.name)
        .put("text", f.text)
        .put("truncated", f.truncated)
        .toString()

    /**
     * The name and text fields are required, and a missing truncated field reads as false; any
     * parse error gives null.
     */
    fun fromJson(raw: String?): File? {
        if (raw.isNullOrBlank()) return null
        return try {
            val o = JSONObject(raw)
            File(
                name = o.getString("name"),
                text = o.getString("text"),
                truncated = o.optBoolean("truncated", false),
            )
        } catch (e: Exception) {
            null
        }
    }
}
