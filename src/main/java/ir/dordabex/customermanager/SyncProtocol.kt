/*
 * Applies server replies and pulled records to a local record store, and builds the Persian text
 * shown for records the server refused. Each record is identified by a table and key and has
 * several traces: a local copy, a shadow (the last known server copy) with its seq, pending,
 * outbox and in-flight entries, all reached through Store. Pulled data enters through applyPulled
 * or applyRecovering, and finishRecovery then re-queues records that the server lacks.
 * handleResults works through push replies one by one and rolls back refused records only after
 * the loop, in table order. The file helpers map HTTP codes and server flags to the next upload or
 * download step.
 */
package ir.dordabex.customermanager

/**
 * پروتکل هماهنگ‌سازی؛ خالص، بدون اندروید.
 */
object SyncProtocol {

    /**
     * Adds per-record queue and shadow-seq operations to SyncCore.Store; readLocal, readShadow,
     * writeShadow, deleteShadow, deletePending and deleteLocal, which are used below but not
     * declared here, come from that parent.
     */
    interface Store : SyncCore.Store {
        fun clearInflight(table: String, key: String)
        fun dropOutbox(table: String, key: String)
        fun enqueue(table: String, key: String)
        fun setShadowSeq(table: String, key: String, seq: Long)
        fun shadowSeq(table: String, key: String): Long
        fun hasPending(table: String, key: String): Boolean
        fun inflight(table: String, key: String): Map<String, Any?>?

        /** ثبت یک رکورد ردشده برای نمایش به کاربر. */
        fun reject(r: Rejected)

        /** seq قبلیِ سایه‌ی رکورد، برای بازیابی. */
        fun oldShadowSeq(table: String, key: String): Long?
    }

    /** نسخه‌ی فعلی یک رکورد روی سرور. */
    data class Current(
        val data: Map<String, Any?>?,
        val seq: Long,
        val deleted: Boolean,
    )

    /** پاسخ سرور برای یک رکورد ارسال‌شده. */
    data class Result(
        val table: String,
        val key: String,
        val status: String,        // OK, NEEDS_FULL, CONFLICT, DELETED, DENIED, INVALID, TOO_LARGE
        val seq: Long? = null,
        val serverSeq: Long? = null,
        val current: Current? = null,
        /** نام کسی که رکورد را حذف کرده بود */
        val deletedBy: String = "",
        /** علت رد، مثلاً DUPLICATE_PLATE */
        val reason: String = "",
        /** خودروی موجود با همان پلاک */
        val existingText: String = "",
    )

    /**
     * reason has one branch per value, so a new value needs a message there. In handleResults,
     * DUPLICATE comes from an INVALID reply with reason DUPLICATE_PLATE; FILE_FAILED is not
     * produced in this object.
     */
    enum class Kind { DENIED, TOO_LARGE, INVALID, CONFLICT, DELETED, FILE_FAILED, UNKNOWN, DUPLICATE }

    /** رکوردی که سرور نپذیرفت، با علت و نسخه‌ی محلی‌اش. */
    data class Rejected(
        val table: String,
        val key: String,
        val kind: Kind,
        val detail: String,
        /** نسخه‌ی محلی رکورد هنگام رد */
        val local: Map<String, Any?>?,
        val at: Long,
    )

    const val FILE_MAX_TRIES = 5

    /**
     * Tables missing from this map are shown by their raw name, because tableLabel falls back to
     * it.
     */
    private val TABLE_LABELS = mapOf(
        "customers" to "مشتری", "vehicles" to "خودرو",
        "appointments" to "نوبت", "intakes" to "پذیرش",
        "repair_operations" to "عملیات تعمیر", "repair_parts" to "قطعه",
        "repair_extra_costs" to "هزینه‌ی جانبی", "repair_quality_checks" to "کنترل کیفیت",
        "repair_photos" to "عکس پذیرش", "service_records" to "سابقه‌ی خدمت",
        "service_record_items" to "خدمت یک سابقه", "service_reminders" to "یادآوری",
        "service_photos" to "عکس سابقه", "warning_acks" to "سند آگاهی",
        "service_categories" to "دسته‌ی خدمات", "services" to "خدمت",
        "service_warnings" to "هشدار خدمت", "custom_repair_operations" to "عملیات سفارشی",
        "custom_extra_costs" to "هزینه‌ی سفارشی", "diag_vehicles" to "بانک دیاگ",
        "sms_relay" to "پیامک",
    )

    /** نخستین فیلد معنادار رکورد محلی، برای شناسایی رکورد ردشده */
    fun title(r: Rejected): String {
        // A rejection stored without a local copy, for example when readLocal returned null, gets
        // an empty title.
        val e: Map<String, Any?> = r.local ?: return ""
        // The keys are tried in this order, so {"model": "X", "phone": "0912"} yields "X" even
        // though phone is also set.
        val keys = listOf("name", "plateNumber", "model", "title", "serviceType",
            "complaint", "phone", "serviceName")
        for (k in keys) {
            val v = e[k]?.toString()
            // The literal text "null" is skipped like a blank value, and the result is cut to 60
            // characters.
            if (!v.isNullOrBlank() && v != "null") return v.take(60)
        }
        return ""
    }

    /** متن توضیح علت رد برای کاربر */
    fun reason(r: Rejected): String = when (r.kind) {
        Kind.DENIED -> "سرور این تغییر را برای نقش شما نپذیرفت و نسخه‌ی تعمیرگاه جایش آمد."
        Kind.TOO_LARGE -> "این رکورد بیش از حد بزرگ است (مثلاً یادداشت خیلی طولانی) و به سرور نرفت؛ فقط روی همین گوشی هست. متن را کوتاه کنید و دوباره ذخیره کنید."
        Kind.INVALID -> "این رکورد شناسه‌ی نامعتبر داشت و به سرور نرفت؛ فقط روی همین گوشی هست."
        // detail holds the server's existingText for the vehicle that already has this plate; a
        // blank detail falls back to a generic phrase.
        Kind.DUPLICATE -> "این پلاک پیش‌تر برای " + (if (r.detail.isNotBlank()) "«${r.detail}» " else "خودروی دیگری ") +
            "در همین تعمیرگاه ثبت شده بود و سرور این خودرو را نپذیرفت؛ فقط روی همین گوشی هست. اگر همان خودرو است، این نسخه را حذف کنید و از خودروی موجود استفاده کنید؛ اگر پلاک اشتباه وارد شده، اصلاحش کنید."
        Kind.CONFLICT -> "همین رکورد روی سرور نسخه‌ی تازه‌تری داشت؛ نسخه‌ی سرور روی گوشی آمد. اگر تغییر شما لازم است، دوباره وارد کنید."
        // For DELETED, detail carries deletedBy, the name of whoever removed the record.
        Kind.DELETED -> (if (r.detail.isNotBlank()) "«${r.detail}» " else "عضو دیگری ") +
            "این رکورد را پیش‌تر حذف کرده بود؛ ویرایش شما به سرور نرسید. مالک می‌تواند از «حذف‌شده‌های ۳۰ روز» برش گرداند."
        Kind.FILE_FAILED -> "فایل این رکورد (عکس، امضا یا فاکتور) پس از چند بار تلاش به سرور نرسید."
        // For UNKNOWN, detail is the raw status string the server sent.
        Kind.UNKNOWN -> "سرور پاسخ ناشناخته‌ای داد (${r.detail})."
    }

    /** فقط فیلدهای مفهوم‌دار رکورد محلی، بدون شناسه‌های خام */
    fun localSummary(r: Rejected, max: Int = 6): String {
        // Drops null, blank and "null" values and any key ending in "Id", "syncId" or "id". At
        // most max entries are kept, in the map's own iteration order, with each value cut to 40
        // characters.
        val e: Map<String, Any?> = r.local ?: return ""
        return e.entries
            .filter { (k, v) ->
                v != null && v.toString().isNotBlank() && v.toString() != "null" &&
                    !k.endsWith("Id") && k != "syncId" && k != "id"
            }
            .take(max)
            .joinToString("، ") { (k, v) -> "$k: ${v.toString().take(40)}" }
    }

    fun tableLabel(t: String): String = TABLE_LABELS[t] ?: t

    // ── مقایسه ────────────────────────────────────────────────

    /** دو رکورد وقتی یکسان‌اند که همه‌ی کلیدهای هر دو مقدار یکسان داشته باشند. */
    fun sameRecord(a: Map<String, Any?>, b: Map<String, Any?>): Boolean =
        (a.keys + b.keys).all { SyncCore.same(a[it], b[it]) }

    /**
     * True only when all three flags are false.
     */
    fun serverLacks(hasShadow: Boolean, hasPending: Boolean, inOutbox: Boolean): Boolean =
        !hasShadow && !hasPending && !inOutbox

    // ── اعمال داده‌ی دریافتی ─────────────────────────────────

    /** رکورد دریافتی را اعمال می‌کند و در صورت اعمال، seq سایه را ثبت می‌کند. */
    fun applyPulled(
        store: Store, table: String, key: String, deleted: Boolean,
        data: Map<String, Any?>?, seq: Long,
    ): Int {
        // A zero count from SyncCore.apply is read as nothing applied; applyRecovering turns it
        // into WAITING.
        val n: Int = SyncCore.apply(store, table, key, deleted, data)
        // The shadow seq is recorded only for an applied record that is not a delete.
        if (!deleted && n != 0) store.setShadowSeq(table, key, seq)
        return n
    }

    enum class Recovery { APPLIED, KEPT_LOCAL, WAITING }

    /**
     * اگر سایه‌ی قبلی تازه‌تر از داده‌ی دریافتی باشد، نسخه‌ی محلی نگه داشته می‌شود
     * و در صورت تفاوت دوباره در صف ارسال می‌رود.
     */
    fun applyRecovering(
        store: Store, table: String, key: String, deleted: Boolean,
        data: Map<String, Any?>?, seq: Long,
    ): Recovery {
        // Keeps local only when this is not a delete, data and a local copy exist, and the old
        // shadow seq is newer. For example, oldShadow 12 with a pulled seq of 9 gives KEPT_LOCAL;
        // oldShadow 9 with a pulled seq of 12 goes to applyPulled.
        val oldShadow: Long? = store.oldShadowSeq(table, key)
        val oldLocal: Map<String, Any?>? = store.readLocal(table, key)
        if (!deleted && data != null && oldShadow != null && oldShadow > seq && oldLocal != null) {
            // The pulled copy becomes the shadow at the pulled seq and pending is removed, but the
            // local copy is left untouched.
            store.writeShadow(table, key, data)
            store.setShadowSeq(table, key, seq)
            store.deletePending(table, key)
            // Re-queued only when the local copy differs, so the newer local version is sent back
            // up.
            if (!sameRecord(oldLocal, data)) store.enqueue(table, key)
            return Recovery.KEPT_LOCAL
        }
        return if (applyPulled(store, table, key, deleted, data, seq) == 0) Recovery.WAITING
        else Recovery.APPLIED
    }

    /** رکوردهای محلی‌ای که سرور ندارد و در صف هم نیستند، دوباره در صف می‌روند. */
    fun finishRecovery(store: Store, oldKeys: List<Pair<String, String>>): Int {
        var queued = 0
        for ((t, k) in oldKeys) {
            // A key counts as known remotely if it has a shadow or a pending entry; otherwise an
            // existing local copy is enqueued and counted.
            val alreadyRemote = store.readShadow(t, k) != null || store.hasPending(t, k)
            if (!alreadyRemote && store.readLocal(t, k) != null) {
                store.enqueue(t, k)
                queued++
            }
        }
        return queued
    }

    // ── پاسخ ارسال ────────────────────────────────────────

    /**
     * پاسخ‌های سرور را اعمال می‌کند و کلیدهای پذیرفته‌شده را برمی‌گرداند.
     * رکوردهای ردشده در پایان، به ترتیب جدول، با نسخه‌ی سرور جایگزین یا حذف می‌شوند.
     */
    fun handleResults(
        store: Store,
        results: List<Result>,
        sent: Map<Pair<String, String>, Map<String, Any?>?>,
        order: (String) -> Int,
        now: Long,
    ): List<Pair<String, String>> {
        val okKeys: MutableList<Pair<String, String>> = ArrayList()
        val mismatches: MutableList<Result> = ArrayList()
        for (r: Result in results) {
            val tk: Pair<String, String> = Pair(r.table, r.key)
            when (r.status) {
                "OK" -> {
                    // A null payload, or a key that is missing from sent, clears the shadow
                    // instead of writing one.
                    val o: Map<String, Any?>? = sent[tk]
                    if (o != null) {
                        store.writeShadow(r.table, r.key, o)
                        // seq is preferred over serverSeq; when both are null the existing shadow
                        // seq stays unchanged.
                        val nextSeq: Long? = r.seq ?: r.serverSeq
                        if (nextSeq != null) store.setShadowSeq(r.table, r.key, nextSeq)
                    } else {
                        store.deleteShadow(r.table, r.key)
                    }
                    okKeys.add(tk)
                }
                "CONFLICT" -> {
                    val c: Current? = r.current
                    val InFlight: Map<String, Any?>? = store.inflight(r.table, r.key)
                    // If the server's current copy equals what was in flight, the conflict is
                    // treated as success and the key is added to okKeys.
                    if (c?.data != null && InFlight != null && sameRecord(InFlight, c.data)) {
                        // سرور همان نسخه‌ی ارسالی را دارد؛ تغییرات بعدی دوباره در صف می‌روند
                        store.writeShadow(r.table, r.key, c.data)
                        store.setShadowSeq(r.table, r.key, c.seq)
                        val latest: Map<String, Any?>? = store.readLocal(r.table, r.key)
                        // Local edits made after the send differ from the server copy, so they are
                        // queued again.
                        if (latest != null && !sameRecord(latest, c.data)) {
                            store.enqueue(r.table, r.key)
                        }
                        okKeys.add(tk)
                    } else {
                        // A real conflict records the local version, if there is one, and defers
                        // the rollback to the mismatch pass.
                        val conflictLocal: Map<String, Any?>? = store.readLocal(r.table, r.key)
                        if (conflictLocal != null) {
                            store.reject(Rejected(r.table, r.key, Kind.CONFLICT, "", conflictLocal, now))
                        }
                        mismatches.add(r)
                    }
                }
                "NEEDS_FULL" -> {
                    // Drops the shadow and re-queues only if a local copy still exists; the key is
                    // not added to okKeys.
                    store.deleteShadow(r.table, r.key)
                    if (store.readLocal(r.table, r.key) != null) store.enqueue(r.table, r.key)
                }
                "DELETED" -> {
                    val lostLocal: Map<String, Any?>? = store.readLocal(r.table, r.key)
                    // A rejection is recorded only when this key was in this batch and a local
                    // copy exists. All local traces of the record are removed either way.
                    if (sent.containsKey(tk) && lostLocal != null) {
                        store.reject(Rejected(r.table, r.key, Kind.DELETED, r.deletedBy,
                            lostLocal, now))
                    }
                    store.dropOutbox(r.table, r.key)
                    store.deletePending(r.table, r.key)
                    store.deleteLocal(r.table, r.key)
                    store.deleteShadow(r.table, r.key)
                }
                "INVALID" -> {
                    // Both branches keep the local copy and its queue state; only a rejection
                    // entry is added.
                    if (r.reason == "DUPLICATE_PLATE") {
                        store.reject(Rejected(r.table, r.key, Kind.DUPLICATE, r.existingText,
                            store.readLocal(r.table, r.key), now))
                    } else {
                    store.reject(Rejected(r.table, r.key, Kind.INVALID, "",
                        store.readLocal(r.table, r.key), now))
                    }
                }
                "TOO_LARGE" -> store.reject(Rejected(r.table, r.key, Kind.TOO_LARGE, "",
                    store.readLocal(r.table, r.key), now))
                "DENIED" -> {
                    val recLocal: Map<String, Any?>? = store.readLocal(r.table, r.key)
                    store.reject(Rejected(r.table, r.key, Kind.DENIED, "", recLocal, now))
                    // Unlike INVALID or TOO_LARGE, DENIED also rolls back to the server copy in
                    // the mismatch pass.
                    mismatches.add(r)
                }
                else -> store.reject(Rejected(r.table, r.key, Kind.UNKNOWN, r.status,
                    store.readLocal(r.table, r.key), now))
            }
            // Runs for every result whatever its status, including the ones that recorded a
            // rejection.
            store.clearInflight(r.table, r.key)
        }
        // sortedBy is stable, so results from the same table keep their reply order. For each one,
        // the outbox entry is dropped, then the record is replaced by the server's current copy,
        // or its local copy and shadow are removed when current is missing, deleted or has no
        // data.
        for (r: Result in mismatches.sortedBy { x -> order(x.table) }) {
            store.dropOutbox(r.table, r.key)
            val c: Current? = r.current
            if (c != null && !c.deleted && c.data != null) {
                applyPulled(store, r.table, r.key, false, c.data, c.seq)
            } else {
                store.deleteLocal(r.table, r.key)
                store.deleteShadow(r.table, r.key)
            }
        }
        return okKeys
    }

    // ── فایل ────────────────────────────────────────────────

    enum class FileStep { DONE, STOP_ROUND, TO_TAIL, RECORD_GONE }

    /** گام بعدی پس از بارگذاری فایل، بر پایه‌ی کد پاسخ HTTP */
    fun fileUploadStep(httpCode: Int): FileStep = when (httpCode) {
        in 200..299 -> FileStep.DONE
        // 404 reports the owning record as gone; any code not listed, such as 500, ends the round
        // with STOP_ROUND.
        404 -> FileStep.RECORD_GONE
        // These client errors move the file to the tail of the queue instead of stopping the
        // round.
        400, 403, 413, 415 -> FileStep.TO_TAIL
        else -> FileStep.STOP_ROUND
    }

    /**
     * A download happens only when the server reports the file as "STORED" and no local file
     * exists.
     */
    fun shouldDownload(serverFile: String?, hasLocalFile: Boolean): Boolean =
        serverFile == "STORED" && !hasLocalFile

    /**
     * A snapshot is needed only for a full record whose snapshot text is empty and whose intake
     * status is "DELIVERED".
     */
    fun needsSnapshot(isFull: Boolean, snapshotJson: String, intakeStatus: String?): Boolean =
        isFull && snapshotJson.isEmpty() && intakeStatus == "DELIVERED"
}
