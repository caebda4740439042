package ir.dordabex.customermanager

import java.io.IOException

/**
 * منطقِ خالصِ به‌روزرسانی (بدون اندروید): تصمیم‌های کوچک و قابل تست واحد برای جریان
 * دانلود و نصب.
 */
object UpdateRules {

    /**
     * For hasRoomFor, a 50 MB file needs 2 × 50 + 10 = 110 MB free.
     */
    private const val MB = 1024L * 1024L

    // ── استفادهٔ دوباره از فایل دانلودشده ──
    // فایل فقط وقتی دوباره به کار می‌رود که نسخه، هش و حجم رکورد با مانیفست یکی باشد.
    data class VerifiedApk(val versionCode: Int, val sha256: String, val sizeBytes: Long, val path: String)

    fun canReuse(
        rec: VerifiedApk?, m: UpdateLogic.Manifest,
        currentVersionCode: Int, fileExists: Boolean, fileLength: Long,
    ): Boolean {
        rec ?: return false
        if (!fileExists) return false
        /**
         * A stored file is never reused unless the manifest is newer than the installed version,
         * so a finished or rolled-back update is not offered again.
         */
        if (m.versionCode <= currentVersionCode) return false
        if (rec.versionCode != m.versionCode) return false
        /**
         * Hash case is ignored, so hex in either case matches.
         */
        if (!rec.sha256.equals(m.sha256, ignoreCase = true)) return false
        if (rec.sizeBytes != m.sizeBytes) return false
        /**
         * The real file length is checked apart from the record, so a truncated or replaced file
         * on disk is rejected even when the record matches.
         */
        if (fileLength != m.sizeBytes) return false
        return true
    }

    // ── بازگشت از تنظیمات مجوز نصب ──
    // فقط وقتی منتظر مجوز بودیم و نصب در انتظار هنوز تازه است کاری انجام می‌شود.
    enum class InstallReturn { NOTHING, INSTALL, PERMISSION_DENIED }

    fun afterPermissionScreen(awaitingPermission: Boolean, canInstall: Boolean, pendingFresh: Boolean): InstallReturn =
        when {
            !awaitingPermission -> InstallReturn.NOTHING
            // A stale pending install is dropped even when permission was granted.
            !pendingFresh -> InstallReturn.NOTHING
            canInstall -> InstallReturn.INSTALL
            else -> InstallReturn.PERMISSION_DENIED
        }

    // ── فضای کم ──
    /** دو برابر حجم فایل به‌علاوهٔ ۱۰ مگابایت فضای آزاد لازم است. */
    fun hasRoomFor(freeBytes: Long, sizeBytes: Long): Boolean =
        freeBytes >= (2 * sizeBytes + 10 * MB)

    /** خطای کمبود فضا هنگام نوشتن فایل دانلود. */
    class StorageException(cause: Throwable) : IOException(cause.message, cause)

    enum class FailureKind { NETWORK, STORAGE_FULL, INTEGRITY, SERVER }

    fun classify(e: Throwable): FailureKind {
        var cur: Throwable? = e
        var depth = 0
        // زنجیرهٔ علت‌ها تا شش سطح برای نشانهٔ پر بودن حافظه بررسی می‌شود
        while (cur != null && depth < 6) {
            // A storage failure anywhere in the first six causes outranks the top-level message,
            // so a full disk wrapped in an INTEGRITY or HTTP error is still reported as
            // STORAGE_FULL.
            if (cur is StorageException) return FailureKind.STORAGE_FULL
            val msg = cur.message.orEmpty()
            if (msg.contains("ENOSPC", true) || msg.contains("No space left", true)) return FailureKind.STORAGE_FULL
            cur = cur.cause
            depth++
        }
        // Only the outermost message decides the remaining kinds; causes are not searched, and
        // anything unmatched, including a null message, counts as NETWORK.
        val msg = e.message.orEmpty()
        return when {
            msg == "INTEGRITY" -> FailureKind.INTEGRITY
            msg.startsWith("HTTP ") -> FailureKind.SERVER   // خطای پاسخ سرور
            else -> FailureKind.NETWORK
        }
    }

    /** عنوان و متن پیام فارسی برای هر نوع خطا. */
    fun failureMessage(kind: FailureKind): Pair<String, String> = when (kind) {
        FailureKind.STORAGE_FULL ->
            "حافظه‌ی گوشی پر است" to
                "برای دانلود نسخه‌ی تازه جای کافی روی گوشی نیست. چند عکس، ویدیو یا برنامه‌ی بی‌استفاده را پاک کنید و دوباره تلاش کنید. اطلاعات تعمیرگاه دست نخورده است."
        FailureKind.INTEGRITY ->
            "دانلود ناموفق بود" to
                "فایل دانلودشده با نسخه‌ی منتشرشده یکی نبود و نصب نشد. دوباره تلاش کنید."
        FailureKind.SERVER ->
            "سرور به‌روزرسانی پاسخ نداد" to
                "سرور به‌روزرسانی الان در دسترس نیست. کمی بعد دوباره تلاش کنید."
        FailureKind.NETWORK ->
            "دانلود ناموفق بود" to
                "اتصال به سرور به‌روزرسانی ممکن نشد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید."
    }

    // ── نوبت پرسیدن از سرور ──
    // وقتی اجباری بودن نسخه معلوم است، هر ده دقیقه دوباره پرسیده می‌شود؛ در غیر این صورت
    // زمان‌بندی چک خودکار تصمیم می‌گیرد.
    fun shouldAskServer(forcedKnown: Boolean, lastOkCheckAt: Long, lastAskAt: Long, now: Long): Boolean =
        if (!forcedKnown) UpdateLogic.isAutoCheckDue(lastOkCheckAt, now)
        else lastAskAt <= 0L || now < lastAskAt || now - lastAskAt >= FORCED_RECHECK_MILLIS

    /**
     * Ten minutes. A last-ask time in the future (clock moved back) or never set makes the server
     * due at once.
     */
    const val FORCED_RECHECK_MILLIS: Long = 600_000L

    // ── نسخه‌های اجباری ──
    fun isUpdateRequired(httpCode: Int, detail: String): Boolean =
        httpCode == 426 || detail == "APP_UPDATE_REQUIRED"

    /**
     * "a/b/manifest.json" gives "a/b/GarageOS.apk"; with no '/', the whole string is kept and
     * "/GarageOS.apk" is appended.
     */
    fun siteApkUrl(manifestUrl: String): String =
        manifestUrl.substringBeforeLast('/') + "/GarageOS.apk"

    // ── نگاشت وضعیت کار به صفحه (فقط مقادیر اندروید-مستقل) ──
    enum class WorkState { NONE, ACTIVE, SUCCEEDED, FAILED, CANCELLED }
    enum class Stage { INFO, PROGRESS, READY, FAILED }

    fun stageFor(work: WorkState, apkReady: Boolean): Stage = when {
        // An active download outranks a ready file, and a ready file outranks a failed run.
        work == WorkState.ACTIVE -> Stage.PROGRESS
        apkReady -> Stage.READY
        work == WorkState.FAILED -> Stage.FAILED
        else -> Stage.INFO
    }

    /** تجمیع وضعیت کارها با اولویت ثابت. */
    fun workStateOf(states: List<WorkState>): WorkState = when {
        // The checks run in priority order, so ACTIVE wins over any mix; an empty list gives NONE.
        WorkState.ACTIVE in states -> WorkState.ACTIVE
        WorkState.SUCCEEDED in states -> WorkState.SUCCEEDED
        WorkState.FAILED in states -> WorkState.FAILED
        WorkState.CANCELLED in states -> WorkState.CANCELLED
        else -> WorkState.NONE
    }

    /** هنگام دانلود (Stage.PROGRESS) پنهان می‌شود. */
    fun hideWhileDownloading(stage: Stage): Boolean = stage == Stage.PROGRESS

    // ── زمان آخرین چک ──
    /** زمان آخرین چک فقط پس از چک موفق جلو می‌رود. */
    fun nextLastCheck(previous: Long, now: Long, success: Boolean): Long =
        if (success) now else previous

    // ── اعلان با حافظهٔ یک‌روزه ──
    fun shouldNotify(lastNotifiedVersion: Int, lastNotifiedAt: Long, versionCode: Int, forced: Boolean, now: Long): Boolean =
        versionCode != lastNotifiedVersion ||
            (forced && (lastNotifiedAt <= 0L || now < lastNotifiedAt || now - lastNotifiedAt >= 86_400_000L))

    // ── راهنمای ناسازگاری امضا ──
    fun signatureMismatchMessage(isLimited: Boolean): String =
        if (isLimited)
            "نسخه‌ی نصب‌شده روی این گوشی امضای دیگری دارد و اندروید اجازه‌ی نصب روی آن را نمی‌دهد. این فقط یک بار پیش می‌آید. اطلاعات تعمیرگاه روی سرور است و چیزی از دست نمی‌رود:\n\n" +
                "۱) به مدیر یا شریک تعمیرگاه خبر بدهید.\n" +
                "۲) برنامه را حذف کنید.\n" +
                "۳) نسخه‌ی تازه را از سایت download-site.example دانلود و نصب کنید.\n" +
                "۴) با نام و پین خودتان وارد شوید؛ اطلاعات دوباره می‌آید.\n\n" +
                "از این به بعد به‌روزرسانی‌ها مستقیم نصب می‌شوند."
        else
            "نسخه‌ی نصب‌شده روی این گوشی امضای دیگری دارد و اندروید اجازه‌ی نصب روی آن را نمی‌دهد. این فقط یک بار پیش می‌آید:\n\n" +
                "۱) از «تنظیمات ← پشتیبان‌گیری» یک پشتیبان دستی بگیرید و فایلش را بیرون از گوشی (تلگرام یا کامپیوتر) نگه دارید.\n" +
                "۲) برنامه را حذف کنید.\n" +
                "۳) نسخه‌ی تازه را از سایت download-site.example دانلود و نصب کنید.\n" +
                "۴) لایسنس را فعال کنید و اطلاعات را از همان پشتیبان بازیابی کنید (در پلن گروهی، ورود با نام و پین کافی است).\n\n" +
                "از این به بعد به‌روزرسانی‌ها مستقیم نصب می‌شوند."
}
