package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import ir.dordabex.customermanager.AiChatLogic.Meta
import ir.dordabex.customermanager.AiConversation.Entry
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * ذخیرهٔ محلی گفت‌وگوهای AI (چت‌ها) به‌صورت فایل JSON در filesDir. هر چت یک فایل `<id>.json`
 * دارد، به‌علاوهٔ یک `index.json` (فهرست) و شناسهٔ چت فعال با کلید `current_id` در پریفِرنس.
 */
object AiChatStore {

    private const val PREFS = "ai_chat_store"
    private const val DIR = "ai_chats"
    private const val INDEX = "index.json"
    private const val KEY_CURRENT = "current_id"

    /** پوشهٔ ریشهٔ چت‌ها؛ اگر نبود ساخته می‌شود. */
    private fun rootDir(context: Context): File =
        File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }

    /** پوشهٔ چت‌های عضو فعلی؛ بدون پسوند عضو، همان ریشه است. */
    private fun dir(context: Context): File {
        // Each member gets a subfolder named by this suffix. The legacy root files are claimed
        // only when that subfolder is created for the first time, and only if the user is the
        // owner.
        val suffix = AiMemberScope.suffix(context)
        if (suffix == null) return rootDir(context)
        return File(rootDir(context), suffix).apply {
            if (!exists()) {
                mkdirs()
                // فایل‌های قدیمی که هنوز زیرپوشه نداشتند فقط توسط اولین صاحبی که وارد می‌شود تصاحب می‌شوند
                if (WorkspacePrefs.isOwner(context)) claimLegacyArchive(context, this)
            }
        }
    }

    /**
     * فقط یک‌بار (با پرچم `legacy_claimed`) فایل‌های JSON ریشه را به پوشهٔ [target] منتقل می‌کند
     * و چت فعال قدیمی را به پریفِرنس همان پوشه می‌برد.
     */
    private fun claimLegacyArchive(context: Context, target: File) {
        val root = rootDir(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag lives in the unsuffixed root prefs, so after the first claim no later member's
        // new folder takes the root files.
        if (prefs.getBoolean("legacy_claimed", false)) return
        // Only plain files directly in the root are moved, including index.json. Member subfolders
        // are left where they are.
        root.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.forEach { f ->
            f.renameTo(File(target, f.name))
        }
        // چت فعالِ ریشهٔ قدیم هم به همین پوشه اختصاص داده می‌شود
        prefs.getString(KEY_CURRENT, null)?.let {
            // target.name is the member suffix, so this is the same prefs file that prefs() opens
            // for that member.
            context.getSharedPreferences("ai_chat_store_${target.name}", Context.MODE_PRIVATE)
                .edit().putString(KEY_CURRENT, it).apply()
        }
        // The root current id is removed so it cannot be handed to a second folder.
        prefs.edit().putBoolean("legacy_claimed", true).remove(KEY_CURRENT).apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        val suffix = AiMemberScope.suffix(context)
        val name = if (suffix == null) PREFS else "${PREFS}_$suffix"
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    // ───── مدل ─────

    data class Chat(
        val id: String,
        val title: String,
        val titleAuto: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
        val entries: List<Entry>,
    )

    /** id جدید یک چت. */
    fun newId(): String = "c" + System.currentTimeMillis() + "_" + (1000..9999).random()

    // ───── چت فعال ─────

    fun currentId(context: Context): String? = prefs(context).getString(KEY_CURRENT, null)

    fun setCurrentId(context: Context, id: String?) {
        prefs(context).edit().apply { if (id == null) remove(KEY_CURRENT) else putString(KEY_CURRENT, id) }.apply()
    }

    // ───── مهاجرت یک‌بار ─────

    /**
     * گفت‌وگوی تک‌چتی قدیمی را (اگر وجود داشت) به یک چت تازه تبدیل می‌کند، نسخهٔ قدیمی را پاک
     * می‌کند و اگر چت فعالی نبود، همین چت را فعال می‌کند.
     */
    fun ensureMigrated(context: Context) {
        val msgs = AiConversation.loadLegacy(context)
        if (msgs.isEmpty()) return
        val now = System.currentTimeMillis()
        val id = newId()
        val firstAsk = msgs.firstOrNull { it.role == "user" }?.content
        val chat = Chat(id, AiChatLogic.deriveTitle(firstAsk, "[تصویر]"), true, now, now, msgs)
        // Legacy data is cleared only after a successful write, so a failed write is retried on
        // the next call.
        if (write(context, chat)) {
            AiConversation.clearLegacy(context)
            if (currentId(context) == null) setCurrentId(context, id)
        }
    }

    // ───── CRUD ─────

    fun load(context: Context, id: String): Chat? = try {
        val f = File(dir(context), "$id.json")
        // Entries are filtered by role on every read, so a loaded chat may hold fewer entries than
        // its file. Any read or parse error returns null.
        if (!f.exists()) null else parseChat(JSONObject(f.readText(Charsets.UTF_8))).let { chat ->
            // پیام‌ها بر اساس نقش کاربر (محدود یا نه) فیلتر می‌شوند
            chat.copy(entries = AiArchiveFilter.forRole(chat.entries, RoleGuard.isLimited(context)) { AiCardJson.fromJson(it) })
        }
    } catch (_: Exception) { null }

    /** فهرست چت‌ها را جدید به قدیم برمی‌گرداند (از فهرست سریع؛ در صورت نبودن از همهٔ چت‌ها می‌سازد). */
    fun list(context: Context): List<Meta> = AiChatLogic.sortForList(readIndex(context) ?: rebuildIndex(context))

    /**
     * چت را ذخیره می‌کند؛ `updatedAt` را به‌روز می‌کند و آخرین ۲۰۰ پیام را حفظ می‌کند. چت بدون پیام
     * ذخیره نمی‌شود و از فایل و فهرست حذف می‌شود. اگر پیام یا چتی حذف شد، تصاویرِ بی‌مالک پاک می‌شوند.
     */
    fun save(context: Context, chat: Chat): Chat {
        // An empty chat is deleted, and the caller gets its input back unchanged.
        if (chat.entries.isEmpty()) {
            delete(context, chat.id) // چت خالی ثبت نمی‌شود
            return chat
        }
        // فقط آخرین ۲۰۰ پیام نگه داشته می‌شود
        val kept = if (chat.entries.size > 200) chat.entries.takeLast(200) else chat.entries
        val updated = chat.copy(updatedAt = System.currentTimeMillis(), entries = kept)
        // If the write fails, the index stays untouched and the unsaved input is returned.
        if (!write(context, updated)) return chat
        // index را با متادیتای چت به‌روز کن و چت‌های اضافی را prune کن
        val idx = (readIndex(context) ?: rebuildIndex(context)).filter { it.id != updated.id } + metaOf(updated)
        val prune = AiChatLogic.idsToPrune(idx)
        prune.forEach { File(dir(context), "$it.json").delete() }
        writeIndex(context, idx.filter { it.id !in prune })
        // اگر پیام یا چتی حذف شد، تصاویر بی‌مالک را پاک کن
        if (kept.size < chat.entries.size || prune.isNotEmpty()) cleanupImages(context)
        return updated
    }

    fun delete(context: Context, id: String) {
        File(dir(context), "$id.json").delete()
        val idx = (readIndex(context) ?: rebuildIndex(context)).filter { it.id != id }
        writeIndex(context, idx)
        if (currentId(context) == id) setCurrentId(context, null)
        cleanupImages(context)
    }

    /**
     * تغییر نام چت توسط کاربر: فاصله‌ها یکی و عنوان به ۶۰ نویسه کوتاه می‌شود و titleAuto=false
     * می‌شود. عنوان خالی یا چت ناموجود false برمی‌گرداند.
     */
    fun rename(context: Context, id: String, title: String): Boolean {
        val chat = runCatching { parseChat(JSONObject(File(dir(context), "$id.json").readText(Charsets.UTF_8))) }.getOrNull() ?: return false
        // For example, "  a \n  b " becomes "a b" before the 60-character cut.
        val cleaned = title.replace(Regex("\\s+"), " ").trim().take(60)
        if (cleaned.isEmpty()) return false
        val updated = chat.copy(title = cleaned, titleAuto = false)
        if (!write(context, updated)) return false
        val idx = (readIndex(context) ?: rebuildIndex(context)).map { if (it.id == id) metaOf(updated) else it }
        writeIndex(context, idx)
        return true
    }

    /**
     * پاک‌سازی تصاویر بی‌مالک (فایل‌هایی که هیچ چتی دیگر ارجاع نمی‌دهد). اگر خواندن یک فایل چت
     * شکست بخورد، هیچ تصویری پاک نمی‌شود.
     */
    fun cleanupImages(context: Context) {
        // Every member subfolder one level down is scanned as well as the root, so an image still
        // referenced by any member's chat is kept.
        val live = linkedSetOf<String>()
        val root = rootDir(context)
        (root.listFiles { f -> f.isFile }?.toList().orEmpty() +
            root.listFiles { f -> f.isDirectory }?.flatMap { d -> d.listFiles { f -> f.isFile }?.toList().orEmpty() }.orEmpty())
            .filter { it.name.endsWith(".json") && it.name != INDEX }
            .forEach { runCatching {
                // فقط imageFile را نگه دار؛ بقیهٔ فیلدهای هر پیام را به Entry تبدیل نکن
                val e = JSONObject(it.readText(Charsets.UTF_8)).getJSONArray("entries")
                for (i in 0 until e.length()) e.getJSONObject(i).optString("imageFile").takeIf { s -> s.isNotBlank() }?.let(live::add)
            }.onFailure { return } }
        AiChatImages.deleteExcept(context, live)
    }

    // ───── پشتیبان ─────

    /** خروجی کامل همهٔ چت‌ها به‌علاوهٔ تصاویر پیوست (base64) برای پشتیبان‌گیری. */
    fun exportAll(context: Context): JSONObject {
        val arr = JSONArray(); val imgs = JSONObject()
        list(context).forEach { m ->
            val chat = load(context, m.id) ?: return@forEach
            val entries = JSONArray()
            chat.entries.forEach { e ->
                entries.put(entryJson(e))
                // Images are keyed by file name and stored once. Unreadable images are left out of
                // the export.
                e.imageFile?.takeIf { !imgs.has(it) }?.let { f -> AiChatImages.readBase64(context, f)?.let { imgs.put(f, it) } }
            }
            arr.put(JSONObject().put("id", chat.id).put("title", chat.title).put("titleAuto", chat.titleAuto)
                .put("createdAt", chat.createdAt).put("updatedAt", chat.updatedAt).put("entries", entries))
        }
        return JSONObject().put("chats", arr).put("images", imgs)
    }

    /** همهٔ فایل‌های پوشهٔ این عضو، چت فعال و تصاویر بی‌مالک را پاک می‌کند. */
    fun deleteAll(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
        setCurrentId(context, null)
        cleanupImages(context)
    }

    /** تصاویر و چت‌های پشتیبان را در این پوشه برمی‌گرداند و تعداد چت‌های نوشته‌شده را برمی‌گرداند. */
    fun importAll(context: Context, data: JSONObject): Int {
        // Images are restored before the chats that reference them.
        data.optJSONObject("images")?.let { imgs ->
            imgs.keys().forEach { f -> AiChatImages.restore(context, f, imgs.optString(f, "")) }
        }
        val arr = data.optJSONArray("chats") ?: return 0
        var n = 0
        // Each chat is parsed in its own runCatching, so one bad item does not stop the rest.
        for (i in 0 until arr.length()) runCatching {
            val o = arr.getJSONObject(i)
            val chat = parseChat(o)
            // id از فایل پشتیبان می‌آید و نام فایل می‌شود؛ فقط نویسه‌های امن پذیرفته می‌شوند
            if (chat.id.matches(Regex("^[A-Za-z0-9_-]+$")) && chat.entries.isNotEmpty() && write(context, chat)) n++
        }
        // The index is rebuilt from the files on disk, so imported chats and any existing chats
        // are both listed.
        rebuildIndex(context) // فهرست از روی فایل‌ها دوباره ساخته می‌شود
        return n
    }

    // ───── سریالژ/دسریالژ ─────

    private fun entryJson(e: Entry) = JSONObject().put("role", e.role).put("content", e.content).put("tokens", e.tokens).apply {
        // Optional fields are written only when present, and clarify only when true. This matches
        // the defaults parseChat applies.
        e.imageFile?.let { put("imageFile", it) }; e.cardsJson?.let { put("cardsJson", it) }; e.fileJson?.let { put("fileJson", it) }
        if (e.clarify) put("clarify", true)
    }

    private fun metaOf(c: Chat) = Meta(c.id, c.title, c.titleAuto, c.createdAt, c.updatedAt, c.entries.size)

    /**
     * Returns the result of renameTo, so a failed rename also counts as a failed write.
     */
    private fun write(context: Context, chat: Chat): Boolean = try {
        val entries = JSONArray(); chat.entries.forEach { entries.put(entryJson(it)) }
        val root = JSONObject().put("id", chat.id).put("title", chat.title).put("titleAuto", chat.titleAuto)
            .put("createdAt", chat.createdAt).put("updatedAt", chat.updatedAt).put("entries", entries)
        // اول در فایل موقت بنویس، بعد rename
        val f = File(dir(context), "${chat.id}.json")
        val tmp = File(dir(context), "${chat.id}.json.tmp")
        tmp.writeText(root.toString(), Charsets.UTF_8)
        // The old file is removed first so the rename does not have to replace an existing target.
        if (f.exists()) f.delete()
        tmp.renameTo(f)
    } catch (_: Exception) { false }

    /**
     * A missing id, entries, role or content throws. Blank optional strings are read back as null.
     */
    private fun parseChat(o: JSONObject): Chat = Chat(
        id = o.getString("id"),
        title = o.optString("title", "گفتگوی جدید"),
        titleAuto = o.optBoolean("titleAuto", true),
        createdAt = o.optLong("createdAt"),
        updatedAt = o.optLong("updatedAt"),
        entries = o.getJSONArray("entries").let { a ->
            (0 until a.length()).map { j ->
                val e = a.getJSONObject(j)
                Entry(e.getString("role"), e.getString("content"), e.optInt("tokens"),
                    e.optString("imageFile").takeIf { it.isNotBlank() }, e.optString("cardsJson").takeIf { it.isNotBlank() },
                    e.optString("fileJson").takeIf { it.isNotBlank() }, e.optBoolean("clarify", false))
            }
        },
    )

    // ───── فهرست ─────

    private fun readIndex(context: Context): List<Meta>? = try {
        val f = File(dir(context), INDEX)
        if (!f.exists()) null else JSONArray(f.readText(Charsets.UTF_8)).let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // A missing count reads as 0.
                Meta(o.getString("id"), o.getString("title"), o.optBoolean("titleAuto", true), o.optLong("createdAt"), o.optLong("updatedAt"), o.optInt("count"))
            }
        }
    } catch (_: Exception) { null }

    private fun writeIndex(context: Context, metas: List<Meta>) {
        try {
            val a = JSONArray()
            metas.forEach { a.put(JSONObject().put("id", it.id).put("title", it.title).put("titleAuto", it.titleAuto)
                .put("createdAt", it.createdAt).put("updatedAt", it.updatedAt).put("count", it.count)) }
            // Write failures are ignored. If the index is later unreadable, readIndex returns null
            // and callers rebuild it.
            File(dir(context), INDEX).writeText(a.toString(), Charsets.UTF_8)
        } catch (_: Exception) {}
    }

    /** فهرست را از روی خود فایل‌های چت بازسازی و ذخیره می‌کند؛ فایل‌های خراب نادیده گرفته می‌شوند. */
    private fun rebuildIndex(context: Context): List<Meta> {
        // index.json and leftover ".json.tmp" files are excluded, since neither is a chat file.
        val metas = dir(context).listFiles { f -> f.isFile && f.name.endsWith(".json") && f.name != INDEX }
            ?.mapNotNull { f -> runCatching { metaOf(parseChat(JSONObject(f.readText(Charsets.UTF_8)))) }.getOrNull() }
            .orEmpty()
        writeIndex(context, metas); return metas
    }
}
