/*
 * Moves the files tied to synced rows (repair and service photos, warning-acknowledgment signature
 * images, invoice PDFs) between the device and the server. Local changes enter the sync_file_up
 * queue through queueIfChanged or queueSignature. uploadPending drains that queue in batches,
 * sending bytes with PUT or reporting a missing file with POST, and records a path|size|mtime
 * signature in sync_file_sent. downloadMissing picks rows the server holds and photo rows with
 * blank paths, and fetchAndStore writes each file and points the row at it. The in-memory lastTry
 * map is shared by both download loops and throttles each table|key pair for as long as the
 * process lives.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import androidx.sqlite.db.SupportSQLiteDatabase

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * انتقال فایل‌های مرتبط با رکوردها (عکس تعمیر، تصویر گالری خدمت، PDF فاکتور، امضای هشدار) ↔
 * سرور (`/sync/file/{tbl}/{syncId}`).
 *
 * امضای هر فایل = مسیر+حجم+زمان-تغییر؛ فقط وقتی امضا عوض شده باشد فایل دوباره صف می‌شود.
 */
object SyncPhotos {

    /** جدول همگام ↔ ستون مسیر فایل محلی. */
    private val PATH_COLUMN = mapOf(
        "repair_photos" to "photoUri",
        "service_photos" to "uri"
    )

    /** جداولی که مسیر PDF فاکتور (invoicePdfPath) دارند. */
    private val PDF_TABLES = setOf("intakes", "service_records")

    /** هر جدولی که فایل (تصویر/PDF/امضا) دارد و باید جابه‌جا شود. */
    val FILE_TABLES = PATH_COLUMN.keys + setOf("warning_acks") + PDF_TABLES

    // هر رکورد حداکثر هر ۱۰ دقیقه یک‌بار برای دانلود امتحان می‌شود.
    private val lastTry = mutableMapOf<String, Long>()
    /**
     * 600,000 ms. The STORED loop skips a pair when less than this has passed since its last try,
     * while the blank-path loop needs strictly more than this.
     */
    private const val RETRY_MS = 10 * 60 * 1000L

    private const val FOLDER = "repair_photos"
    private const val ACKS = "warning_acks"
    private const val MAX_DIMENSION = 1280
    private const val JPEG_QUALITY = 60
    /**
     * One downloadMissing call can attempt up to 60 fetches: 20 from the STORED budget, plus up to
     * 20 for each of the two photo tables.
     */
    private const val BATCH = 20

    private fun db(ctx: Context) = AppDatabase.getInstance(ctx).openHelper.writableDatabase

    /**
     * SyncSchema runs first so that sync_file_up exists before rows are copied into it. After the
     * first run the copy reads an empty table and does nothing.
     */
    private fun ensureQueue(d: SupportSQLiteDatabase) {
        SyncSchema.ensureSyncTables(d)
        // جدول قدیمی sync_photo_up در صف کلی ادغام و سپس خالی می‌شود.
        d.execSQL("CREATE TABLE IF NOT EXISTS `sync_photo_up` (`tbl` TEXT NOT NULL, `rkey` TEXT NOT NULL, PRIMARY KEY(`tbl`, `rkey`))")
        // OR IGNORE keeps the tries count of any pair already in the queue. Pairs that were not
        // queued yet start at 0.
        d.execSQL("INSERT OR IGNORE INTO sync_file_up(tbl, rkey, tries) SELECT tbl, rkey, 0 FROM sync_photo_up")
        d.execSQL("DELETE FROM sync_photo_up")
    }

    /**
     * Returns the row id for a syncId, or null when no local row has it. Callers use null to mean
     * the record is gone.
     */
    private fun localId(d: SupportSQLiteDatabase, t: String, key: String): Long? =
        d.query("SELECT id FROM `$t` WHERE syncId = ?", arrayOf(key))
            .use { if (it.moveToFirst()) it.getLong(0) else null }

    /** مسیر/شناسهٔ محتوای فعلی رکورد از روی همان رکورد؛ null اگر هنوز مسیری ندارد. */
    private fun localPath(ctx: Context, d: SupportSQLiteDatabase, t: String, key: String): String? {
        // For photo tables, a null path and a blank path are both treated as no file.
        if (PATH_COLUMN.containsKey(t)) {
            val p = d.query("SELECT `${PATH_COLUMN[t]}` FROM `$t` WHERE syncId = ?", arrayOf(key))
                .use { if (it.moveToFirst()) it.getString(0) else null }
            return p?.takeIf { it.isNotBlank() }
        }
        // امضای هشدار: فایل از WarningSignatures گرفته می‌شود.
        if (t == ACKS) {
            // The signature file is looked up by the numeric row id, so the syncId is first turned
            // into an id.
            val id = localId(d, t, key) ?: return null
            return WarningSignatures.file(ctx, id)?.absolutePath
        }
        if (t in PDF_TABLES) {
            val p = d.query("SELECT invoicePdfPath FROM `$t` WHERE syncId = ?", arrayOf(key))
                .use { if (it.moveToFirst()) it.getString(0) else null }
            return p?.takeIf { it.isNotBlank() }
        }
        return null
    }

    /** امضای تغییر فایل: مسیر+حجم+زمان-تغییر؛ برای content: فقط خود مسیر. */
    private fun signatureOf(ctx: Context, path: String): String {
        // Example: "/a.jpg" with 52000 bytes and mtime 1234 gives "/a.jpg|52000|1234". Editing or
        // replacing the file changes the signature, which triggers a new upload.
        return try {
            if (path.startsWith("content:")) path
            else {
                val f = localFile(path)
                "$path|${f.length()}|${f.lastModified()}"
            }
        } catch (_: Exception) { path }
    }

    /** صف‌بندی نگهبان: فقط وقتی فایل عوض شده یا هرگز آپلود نشده. */
    fun queueIfChanged(ctx: Context, d: SupportSQLiteDatabase, t: String, key: String) {
        if (t !in FILE_TABLES) return
        // در حالت محدود PDF صف نمی‌شود.
        if (t in PDF_TABLES && RoleGuard.isLimited(ctx)) return
        ensureQueue(d)
        val path = localPath(ctx, d, t, key)
        // Photo tables go on even with no path, so a cleared photo can still be queued. Other
        // tables stop here.
        if (path == null && t !in PATH_COLUMN.keys) return   // فایل هنوز نیست
        val curSig = path?.let { signatureOf(ctx, it) } ?: ""
        val sent = d.query("SELECT sig FROM sync_file_sent WHERE tbl = ? AND rkey = ?", arrayOf(t, key))
            .use { if (it.moveToFirst()) it.getString(0) else null }
        // Skips only when the stored signature string equals curSig. A pair with no sync_file_sent
        // row gives null, which never equals, so first-time pairs are always queued.
        if (sent == curSig) return   // هرگز فایلی نبوده (curSig='') یا همین قبلاً رفته
        d.execSQL("INSERT OR IGNORE INTO sync_file_up(tbl, rkey, tries) VALUES(?, ?, 0)", arrayOf(t, key))
    }

    /** ضبط امضای هشدار → صف آپلود تصویر امضا. */
    fun queueSignature(ctx: Context, ackId: Long) {
        // Queues the pair without comparing signatures. Any exception is swallowed, so saving the
        // signature never fails because of sync.
        if (!SyncPrefs.isEnabled(ctx)) return
        try {
            val d = db(ctx)
            ensureQueue(d)
            val syncId = d.query("SELECT syncId FROM warning_acks WHERE id = ?", arrayOf(ackId))
                .use { if (it.moveToFirst()) it.getString(0) else null } ?: return
            d.execSQL("INSERT OR IGNORE INTO sync_file_up(tbl, rkey, tries) VALUES(?, ?, 0)",
                arrayOf(ACKS, syncId))
            SyncWorker.kick(ctx)
        } catch (_: Exception) {}
    }

    fun uploadPending(ctx: Context, token: String) {
        val d = db(ctx)
        ensureQueue(d)
        val rows = mutableListOf<Triple<String, String, Int>>()
        // Entries with the fewest tries come first, then the oldest by rowid. The 20 rows are
        // copied out before any network call, so entries queued during the loop wait for a later
        // call.
        d.query("SELECT tbl, rkey, tries FROM sync_file_up ORDER BY tries, rowid LIMIT $BATCH").use {
            while (it.moveToNext()) rows.add(Triple(it.getString(0), it.getString(1), it.getInt(2)))
        }
        for ((t, key, tries) in rows) {
            // در حالت محدود PDF ارسال نمی‌شود و از صف حذف می‌شود.
            if (t in PDF_TABLES && RoleGuard.isLimited(ctx)) {
                // The entry is removed without a signature. A later queueIfChanged on an unlimited
                // device therefore queues it again.
                done(d, t, key, null)
                continue
            }
            val path = localPath(ctx, d, t, key)
            val bytes = path?.let { read(ctx, t, it) }
            // Example: the row exists but read returns null, so POST goes to .../missing. A
            // network error arrives as -1 from put or post.
            val code = when {
                bytes != null -> put(ctx, token, "/sync/file/$t/$key", bytes, mimeOf(t))
                // رکورد محلی با این syncId نیست → مثل ۴۰۴ رفتار می‌شود
                localId(d, t, key) == null -> 404
                else -> post(ctx, token, "/sync/file/$t/$key/missing")
            }
            // SyncProtocol.fileUploadStep maps the code to a step. Any step not matched below
            // leaves the entry in the queue as it is.
            when (SyncProtocol.fileUploadStep(code)) {
                SyncProtocol.FileStep.DONE ->
                    done(d, t, key, if (bytes != null && path != null) signatureOf(ctx, path) else null)
                SyncProtocol.FileStep.RECORD_GONE ->
                    done(d, t, key, null)        // رکورد حذف شده
                // Returning leaves the current entry and all later ones queued with unchanged
                // tries.
                SyncProtocol.FileStep.STOP_ROUND ->
                    return                   // بقیهٔ صف در دور بعد تلاش می‌شود
                SyncProtocol.FileStep.TO_TAIL -> {
                    // tries counts earlier failures. Entries at tries 0 to 3 are bumped; a failure
                    // at tries 4 is the fifth, so the entry is logged as FILE_FAILED with its HTTP
                    // code and dropped.
                    if (tries + 1 >= 5) {
                        SyncEngine.addRejected(d, SyncProtocol.Rejected(
                            t, key, SyncProtocol.Kind.FILE_FAILED, "HTTP $code", null,
                            System.currentTimeMillis()))
                        done(d, t, key, null)
                    } else {
                        d.execSQL("UPDATE sync_file_up SET tries = tries + 1 WHERE tbl = ? AND rkey = ?",
                            arrayOf(t, key))
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * The delete and the signature write are two separate statements, not a single transaction.
     */
    private fun done(d: SupportSQLiteDatabase, t: String, key: String, sig: String?) {
        d.execSQL("DELETE FROM sync_file_up WHERE tbl = ? AND rkey = ?", arrayOf(t, key))
        if (sig != null) d.execSQL(
            "INSERT OR REPLACE INTO sync_file_sent(tbl, rkey, sig) VALUES(?,?,?)",
            arrayOf(t, key, sig))
    }

    private fun mimeOf(t: String): String = when {
        t == ACKS -> "image/png"
        t in PDF_TABLES -> "application/pdf"
        else -> "image/jpeg"
    }

    /** خواندن فایل؛ تصویر را در صورت نیاز فشرده می‌کند. */
    private fun read(ctx: Context, t: String, path: String): ByteArray? {
        // Photos are re-encoded to JPEG by compress. Signatures and PDFs are sent as raw bytes,
        // and an empty file counts as unreadable.
        return if (t in PATH_COLUMN.keys) compress(ctx, path)
        else try { open(ctx, path)?.use { it.readBytes() }?.takeIf { it.isNotEmpty() } } catch (_: Exception) { null }
    }

    /** ضمیمه‌هایی را که روی سرور هست ولی اینجا نیست دانلود کن. */
    fun downloadMissing(ctx: Context, token: String) {
        val d = db(ctx)
        SyncSchema.ensureSyncTables(d)
        val now = System.currentTimeMillis()
        // فایل‌هایی که سرور دارد (STORED)
        var budget = BATCH
        val storedRows = mutableListOf<Pair<String, String>>()
        // The STORED pairs are read in full first, so the cursor is closed before network calls
        // and writes begin.
        d.query("SELECT tbl, rkey FROM sync_file_state WHERE state = 'STORED'").use {
            while (it.moveToNext()) storedRows.add(it.getString(0) to it.getString(1))
        }
        // روی دستگاه محدود PDF دانلود نمی‌شود؛ عکس‌ها آزادند.
        val downloadables = !RoleGuard.isLimited(ctx)
        for ((t, key) in storedRows) {
            if (budget <= 0) break
            if (t in PDF_TABLES && !downloadables) continue
            if (localId(d, t, key) == null) continue
            val p = localPath(ctx, d, t, key)
            // A content: URI is assumed to exist. A plain or file: path counts only if the file
            // exists and is not empty.
            val exists = p != null && if (p.startsWith("content:")) true else localFile(p).let { it.exists() && it.length() > 0 }
            if (!SyncProtocol.shouldDownload("STORED", exists)) continue
            val lastKey = "$t|$key"
            if (now - (lastTry[lastKey] ?: 0L) < RETRY_MS) continue
            // The time is stamped before fetching, so a failed fetch also waits ten minutes.
            lastTry[lastKey] = now
            fetchAndStore(ctx, d, token, t, key)
            // The budget drops on every attempt, whether or not it succeeds.
            budget--
        }
        // رکوردهای عکس با مسیر خالی که هنوز وضعیتی در sync_file_state ندارند هم امتحان می‌شوند.
        for ((t, _) in PATH_COLUMN) {
            val keys = mutableListOf<String>()
            // Matches photo rows whose path is exactly '' and that have no sync_file_state row for
            // this table. Rows marked MISSING are therefore never retried here.
            d.query(
                "SELECT syncId FROM `$t` WHERE `${PATH_COLUMN[t]}` = '' " +
                    "AND syncId NOT IN (SELECT rkey FROM sync_file_state WHERE tbl = '$t')"
            ).use {
                // Throttled keys are skipped without using up the per-table limit of 20.
                while (it.moveToNext() && keys.size < BATCH) {
                    val k = it.getString(0)
                    if (now - (lastTry["$t|$k"] ?: 0L) > RETRY_MS) keys.add(k)
                }
            }
            for (key in keys) {
                lastTry["$t|$key"] = now
                fetchAndStore(ctx, d, token, t, key)
            }
        }
    }

    /** یک فایل را بگیر (۲۰۰) و ذخیره+ثبت کن؛ ۴۱۰ → وضعیت MISSING ثبت می‌شود. */
    private fun fetchAndStore(ctx: Context, d: SupportSQLiteDatabase, token: String, t: String, key: String) {
        val (code, bytes) = get(ctx, token, "/sync/file/$t/$key")
        // A 410 writes MISSING. The pair then no longer counts as STORED and is left out of the
        // blank-path query.
        if (code == 410) {   // فایل روی سرور نیست
            d.execSQL("INSERT OR REPLACE INTO sync_file_state(tbl, rkey, state) VALUES(?,?,'MISSING')",
                arrayOf(t, key))
            return
        }
        // Any other non-200 code, or a network error, records nothing. Only lastTry holds off the
        // retry.
        if (bytes == null) return
        val target: File
        if (t in PATH_COLUMN.keys) {
            val dir = File(ctx.filesDir, FOLDER).apply { if (!exists()) mkdirs() }
            // The name depends only on syncId, so a repeated download overwrites the same file.
            target = File(dir, "sync_$key.jpg")
        } else if (t == ACKS) {
            // امضا را WarningSignatures ذخیره می‌کند؛ مسیر فایل از همان گرفته می‌شود.
            val ackId = localId(d, t, key) ?: return
            // restore takes Base64 text, so the bytes are encoded without line breaks. If restore
            // fails, the method stops before touching the database.
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
            if (!WarningSignatures.restore(ctx, ackId, encoded)) return
            target = WarningSignatures.file(ctx, ackId) ?: return
        } else {
            val dir = File(ctx.filesDir, "invoices").apply { if (!exists()) mkdirs() }
            target = File(dir, "sync_${t}_${key}.pdf")
        }
        // Signature images were already written by WarningSignatures.restore.
        if (t != ACKS) {
            target.writeBytes(bytes)
        }
        // مسیر محلی رکورد و امضای فایل دریافت‌شده ثبت شود
        AppDatabase.getInstance(ctx).runInTransaction {
            SyncEngine.setApplying(d, true)
            try {
                if (t in PATH_COLUMN.keys)
                    d.execSQL("UPDATE `$t` SET `${PATH_COLUMN[t]}` = ? WHERE syncId = ?", arrayOf(target.absolutePath, key))
                else if (t in PDF_TABLES)
                    d.execSQL("UPDATE `$t` SET invoicePdfPath = ? WHERE syncId = ?", arrayOf(target.absolutePath, key))
                d.execSQL(
                    "INSERT OR REPLACE INTO sync_file_sent(tbl, rkey, sig) VALUES(?,?,?)",
                    arrayOf(t, key, signatureOf(ctx, target.absolutePath))
                )
            } finally {
                SyncEngine.setApplying(d, false)
            }
        }
    }

    /** The file behind a plain path or a file: URI. */
    private fun localFile(path: String) = File(if (path.startsWith("file:")) Uri.parse(path).path ?: path else path)

    /** مسیر content:/file: از ContentResolver، بقیه مستقیم از فایل؛ خطا → null. */
    private fun open(ctx: Context, path: String): InputStream? {
        // Any exception, including a failure from the ContentResolver, yields null. Callers treat
        // that the same as a missing file.
        return try {
            if (path.startsWith("content:") || path.startsWith("file:")) {
                ctx.contentResolver.openInputStream(Uri.parse(path))
            } else {
                File(path).takeIf { it.exists() }?.inputStream()
            }
        } catch (_: Exception) { null }
    }

    /**
     * Catching Throwable includes out-of-memory errors while decoding, so one oversized photo only
     * makes read return null.
     */
    private fun compress(ctx: Context, path: String): ByteArray? {
        // خطای دیکد/مقیاس فقط همین عکس را رد می‌کند، نه کل چرخهٔ همگام‌سازی
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open(ctx, path)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // The first pass reads only the size. If the image cannot be decoded, outWidth stays
            // non-positive and no bytes are produced.
            if (bounds.outWidth <= 0) return null
            var sample = 1
            // Example: for 4000×3000, 4000/2 is at least 1280 so sample becomes 2; 4000/4 = 1000
            // and 3000/4 = 750 are both below 1280, so it stops at 2.
            while (bounds.outWidth / (sample * 2) >= MAX_DIMENSION || bounds.outHeight / (sample * 2) >= MAX_DIMENSION) sample *= 2
            val bmp = open(ctx, path)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return null
            // Continuing the example: the decode is about 2000×1500, scale is 1280/2000 = 0.64,
            // and the result is 1280×960. Images whose longer side is at most 1280 are not scaled.
            val scale = minOf(1f, MAX_DIMENSION.toFloat() / maxOf(bmp.width, bmp.height))
            val scaled = if (scale < 1f)
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
            else bmp
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            // The scaled copy is freed only when it is a separate bitmap, then the decoded one is
            // freed. The JPEG bytes are already in out by this point.
            if (scaled !== bmp) scaled.recycle()
            bmp.recycle()
            out.toByteArray()
        } catch (_: Throwable) { null }
    }

    // ── HTTP ────────────

    private fun conn(ctx: Context, path: String, token: String): HttpURLConnection {
        // Trailing slashes are trimmed from the base URL so it joins the path, which starts with
        // "/", with exactly one slash.
        val url = URL(LicenseChecker.getApiUrl(ctx).trimEnd('/') + path)
        val c = (url.openConnection() as HttpURLConnection).apply {
            // 10 s to connect and 30 s per read.
            connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("X-Workspace-Token", token)
        }
        ServerHttp.apply(ctx, c, false)
        return c

    }

    /** کد پاسخ؛ -1 = خطای شبکه. */
    private fun put(ctx: Context, token: String, path: String, bytes: ByteArray, mime: String): Int {
        // Returns the HTTP status, or -1 for any exception. Fixed-length streaming sends the known
        // body size without buffering the whole request.
        return try {
            val c = conn(ctx, path, token)
            c.requestMethod = "PUT"; c.doOutput = true
            c.setRequestProperty("Content-Type", mime)
            c.setFixedLengthStreamingMode(bytes.size)
            c.outputStream.use { it.write(bytes) }
            val code = c.responseCode
            // The response stream is only closed, never read. Errors while closing are ignored so
            // the status is still returned.
            try { (if (code in 200..299) c.inputStream else c.errorStream)?.close() } catch (_: Exception) {}
            code
        } catch (_: Exception) { -1 }
    }

    private fun post(ctx: Context, token: String, path: String): Int {
        return try {
            val c = conn(ctx, path, token)
            c.requestMethod = "POST"; c.doOutput = true
            // An empty POST body with a declared length of 0.
            c.setFixedLengthStreamingMode(0)
            c.outputStream.close()
            val code = c.responseCode
            try { (if (code in 200..299) c.inputStream else c.errorStream)?.close() } catch (_: Exception) {}
            code
        } catch (_: Exception) { -1 }
    }

    private fun get(ctx: Context, token: String, path: String): Pair<Int, ByteArray?> {
        return try {
            val c = conn(ctx, path, token)
            val code = c.responseCode
            // Any code other than 200, including other 2xx codes, returns no bytes.
            if (code != 200) { c.errorStream?.close(); return code to null }
            // The whole body is read into memory at once.
            code to c.inputStream.use { it.readBytes() }
        } catch (_: Exception) { -1 to null }
    }
}
