package ir.dordabex.customermanager

/**
 * منطق خالص (بدون Android/Compose) برای همگام‌سازی با بانک مرکزی:
 * نرمال‌سازی کلیدها، ادغام، فیلتر نمایش، اتصال خودکار و متن‌های وضعیت/خطا.
 */
object CentralRules {

    data class Rec(
        val id: String,
        val brand: String,
        val commonName: String,
        val model: String,
        val diagName: String,
        val diagCode: String,
        val diagDevice: String,
        val description: String,
        val status: String,      // COMMUNITY | SUGGESTED | VERIFIED | REJECTED | HIDDEN | GONE
        val rev: Long,
        val mine: Boolean,
        val up: Int,
        val down: Int,
        val myVote: String?,
    )

    /** ادغام نوبت افزایشی (delta) در آیینه: رکورد GONE از آیینه حذف می‌شود، بقیه جایگزین/اضافه. */
    fun merge(current: Map<String, Rec>, incoming: List<Rec>): Map<String, Rec> {
        /**
         * This works on a copy, so the caller's map is left unchanged.
         */
        val m = current.toMutableMap()
        for (r in incoming) {
            // A GONE record is removed from the mirror; any other record replaces the entry with
            // the same id. If `incoming` repeats an id, the later entry wins.
            if (r.status == "GONE") m.remove(r.id) else m[r.id] = r
        }
        return m
    }

    /**
     * نرمال‌سازی یک فیلد: ارقام فارسی/عربی→انگلیسی، ی/ک عربی→فارسی، حذف فضای خالی/نیم‌فاصله
     * و جداکننده‌ها (- _ / \ . ، , ( )) و کوچک‌کردن حروف.
     */
    fun normOne(v: String?): String {
        // For example, "۱۲-AB ك" normalizes to "12abک".
        val sb = StringBuilder()
        for (ch in (v ?: "")) {
            var c = ch
            val fa = "۰۱۲۳۴۵۶۷۸۹".indexOf(c)
            val ar = "٠١٢٣٤٥٦٧٨٩".indexOf(c)
            // Index in the digit string gives the value: '۳' is at index 3, so it becomes '0'+3 =
            // '3'.
            if (fa >= 0) c = ('0' + fa)
            else if (ar >= 0) c = ('0' + ar)
            // Arabic yeh and kaf become their Persian forms, so text typed on either keyboard
            // produces the same key.
            if (c == 'ي') c = 'ی'
            if (c == 'ك') c = 'ک'
            // U+200C, the zero-width non-joiner, is not whitespace to isWhitespace, so it is
            // checked separately.
            if (c.isWhitespace() || c == '\u200C') continue // حذف فضای خالی و نیم‌فاصله
            if ("-_/\\.\u060C,()".indexOf(c) >= 0) continue
            sb.append(c.lowercaseChar())
        }
        return sb.toString()
    }

    /** کلید ترکیبی یک رکورد: چهار فیلد نرمال‌شده که با «|» به هم وصل شده‌اند. */
    fun normKey(commonName: String, diagName: String, diagCode: String, diagDevice: String): String =
        listOf(commonName, diagName, diagCode, diagDevice).joinToString("|") { normOne(it) }

    /**
     * سوابق مرکزیِ قابل نمایش در فهرست اصلی: COMMUNITY/VERIFIED و SUGGESTEDِ خودم،
     * به‌جز رکوردهایی که به نود محلی وصل‌اند (linkedIds) یا کلیدشان در کتابخانهٔ محلی هست
     * (localKeys). ابتدا VERIFIED، سپس بر اساس نام مشترک.
     */
    fun visibleCentral(
        central: Collection<Rec>,
        localKeys: Set<String>,
        linkedIds: Set<String> = emptySet(),
    ): List<Rec> = central
        .filter { it.status == "COMMUNITY" || it.status == "VERIFIED" || (it.mine && it.status == "SUGGESTED") }
        .filter { it.id !in linkedIds }
        .filter { normKey(it.commonName, it.diagName, it.diagCode, it.diagDevice) !in localKeys }
        .sortedWith(compareBy({ if (it.status == "VERIFIED") 0 else 1 }, { it.commonName }))

    // ───────── اتصال نود محلی به رکورد مرکزی (syncId) ─────────

    data class LocalRef(
        val syncId: String,
        val commonName: String,
        val diagName: String,
        val diagCode: String,
        val diagDevice: String,
    )

    /**
     * اتصال خودکار نودهای محلی (syncId) به رکوردهای مرکزی.
     *
     * فقط رکوردهای «این دستگاه» (mine) که هنوز به نودی وصل نیستند در نظر گرفته می‌شوند و
     * نودهای محلی با syncId خالی یا قبلاً وصل‌شده نادیده گرفته می‌شوند.
     * ترتیب: اول با کلید کامل (نام مشترک + نام عیب + کد عیب + دستگاه)، بعد با کلید کدی
     * (کد عیب + دستگاه)؛ فقط تطبیق‌های یک‌به‌یک پذیرفته می‌شوند و هر نود/رکورد فقط یک‌بار
     * استفاده می‌شود. اتصال‌های موجود هرگز حذف نمی‌شوند.
     */
    fun autoLink(
        locals: List<LocalRef>,
        central: Collection<Rec>,
        links: Map<String, String>,
    ): Map<String, String> {
        // The result starts from the existing links and only adds to them, so no link is ever
        // removed or overwritten.
        val result = links.toMutableMap()
        // Central ids already in `links` count as used, so a central record is never linked to a
        // second local node.
        val usedCentral = links.values.toMutableSet()
        // Nodes with a blank syncId cannot be a map key, and nodes already in `links` keep their
        // link.
        val pendingLocal = locals.filter { it.syncId.isNotBlank() && it.syncId !in result.keys }
        // فقط رکوردهای «این دستگاه» قابل اتصالند — رکورد دستگاه دیگر هرگز.
        val pendingCentral = central.filter { it.mine && it.id !in usedCentral }

        fun pair(lk: (LocalRef) -> String, rk: (Rec) -> String) {
            // Groups are rebuilt on each pass, so the code-key pass sees only nodes and records
            // the full-key pass left unlinked.
            val lGroups = pendingLocal.filter { it.syncId !in result.keys }.groupBy(lk)
            val rGroups = pendingCentral.filter { it.id !in usedCentral }.groupBy(rk)
            for ((key, ls) in lGroups) {
                // codeKey gives "|" when both code and device normalize to empty, so such nodes
                // are never paired on empty fields.
                if (key.isBlank() || key == "|") continue
                val rs = rGroups[key] ?: continue
                // A tie on either side links nothing for that key. For example, two local nodes
                // sharing one key are both left unlinked, even if exactly one central record
                // matches.
                if (ls.size == 1 && rs.size == 1) { // only uncontested matches
                    result[ls[0].syncId] = rs[0].id
                    usedCentral.add(rs[0].id)
                }
            }
        }
        // تطبیق قوی: نام مشترک + نام عیب + کد عیب + دستگاه/کنترلر
        pair({ normKey(it.commonName, it.diagName, it.diagCode, it.diagDevice) },
             { normKey(it.commonName, it.diagName, it.diagCode, it.diagDevice) })
        // تطبیق کدی: کد عیب + دستگاه/کنترلر
        fun codeKey(code: String, device: String) = normOne(code) + "|" + normOne(device)
        // This runs after the full-key pass, so a full-key match always takes precedence over a
        // code-only match.
        pair({ codeKey(it.diagCode, it.diagDevice) }, { codeKey(it.diagCode, it.diagDevice) })
        return result
    }

    // ───────── نمایش وضعیت مرکزی روی ردیف محلی ─────────

    /** overlay نمایشی برای یک ردیف محلی که به رکورد مرکزی وصل است. */
    data class Overlay(
        val brand: String,
        val commonName: String,
        val model: String,
        val diagName: String,
        val diagCode: String,
        val diagDevice: String,
        val listStatus: String?,   // VERIFIED یا null (بدون تغییر وضعیت فهرست)
        val centralLabel: String,  // برچسب وضعیت مرکزی
    )

    /**
     *   VERIFIED            → نمایهٔ مرکزی + list_status=VERIFIED + «تأییدشده»
     *   SUGGESTED/COMMUNITY → نمایهٔ مرکزی + list_status=null + برچسب وضعیت
     *   REJECTED/HIDDEN     → نمایهٔ خالی + list_status=null + «ردشده/پنهان‌شده»
     *   سایر وضعیت‌ها       → null
     */
    fun overlay(rec: Rec?): Overlay? {
        rec ?: return null
        /**
         * The label is computed before the status check, even for statuses that return null.
         */
        val statusFa = label(rec.status, rec.mine)
        return when (rec.status) {
            "VERIFIED", "SUGGESTED", "COMMUNITY" -> Overlay(
                rec.brand, rec.commonName, rec.model, rec.diagName, rec.diagCode, rec.diagDevice,
                if (rec.status == "VERIFIED") "VERIFIED" else null, statusFa,
            )
            "REJECTED", "HIDDEN" -> Overlay("", "", "", "", "", "", null, statusFa)
            else -> null
        }
    }

    /** تعداد نودهای محلی با وضعیت PENDING. */
    fun pendingLocalCount(localStatuses: List<String>): Int =
        localStatuses.count { it == "PENDING" }

    /**
     * Unknown statuses are returned unchanged. `mine` only affects COMMUNITY.
     */
    fun label(status: String, mine: Boolean): String = when (status) {
        "VERIFIED" -> "تأییدشده"
        "SUGGESTED" -> "در انتظار بررسی — فقط برای شما"
        "REJECTED" -> "ردشده"
        "COMMUNITY" -> if (mine) "تأییدنشده — پیشنهاد شما" else "تأییدنشده — پیشنهاد تعمیرگاه\u200cها"
        "HIDDEN" -> "پنهان\u200cشده"
        else -> status
    }

    /** وضعیت فهرست محلیِ نودی که به رکورد مرکزی وصل است. */
    fun listStatus(status: String): String = when (status) {
        "VERIFIED" -> "VERIFIED"
        "SUGGESTED" -> "PENDING"
        "COMMUNITY" -> "UNVERIFIED"
        else -> "REJECTED" // REJECTED / HIDDEN
    }

    // ───────── رأی دادن ─────────

    /** رأی فقط روی رکورد COMMUNITY یا VERIFIED که مال خودمان نیست مجاز است. */
    fun canVote(r: Rec): Boolean =
        !r.mine && (r.status == "COMMUNITY" || r.status == "VERIFIED")

    /** متن کاربرپسند هر کد خطای ثبت رأی. */
    fun voteErrorText(code: String): String = when (code) {
        "TRIED_REQUIRED" ->
            "رأی فقط بعد از امتحان\u200cکردن روی خودرو ثبت می\u200cشود."
        "OWN_RECORD" -> "به رکوردی که خودتان ثبت کرده\u200cاید نمی\u200cتوانید رأی بدهید."
        "DIAG_NOT_FOUND" ->
            "این رکورد دیگر در بانک نیست."
        else ->
            "رأی ثبت نشد؛ کمی بعد دوباره تلاش کنید."
    }

    // ───────── ارسال پیشنهاد ─────────

    /** متن کاربرپسند هر کد خطای ارسال پیشنهاد به بانک مرکزی. */
    fun suggestErrorText(code: String): String = when (code) {
        "DIAG_FIELDS_REQUIRED" ->
            "نام خودرو و کد دیاگ را کامل بنویسید."
        "CONTACT_INFO_NOT_ALLOWED" ->
            "شماره\u200cتلفن یا نشانی اینترنتی در متن مجاز نیست."
        "DIAG_DAILY_LIMIT" ->
            "سقف پیشنهاد امروز پر شده است؛ فردا دوباره تلاش کنید."
        "DIAG_DUPLICATE" ->
            "این خودرو و کد پیش\u200cتر در بانک مرکزی ثبت شده است."
        else ->
            "ارسال برای بانک مرکزی انجام نشد؛ رکورد در بانک خود شما ذخیره است."
    }

    /** پیام دریافتی از سرور. */
    data class Msg(
        val id: String,
        val kind: String,
        val title: String,
        val body: String,
        val severity: String,
        val sponsor: String?,
    )

    /**
     * اولین پیامی که باید نمایش داده شود: پیام‌های ردشده (dismissed) نادیده گرفته می‌شوند و
     * وقتی `promoEnabled` خاموش باشد فقط پیام‌های SYSTEM عبور می‌کنند.
     */
    fun nextMessage(msgs: List<Msg>, dismissed: Set<String>, promoEnabled: Boolean): Msg? =
        msgs.firstOrNull { m ->
            if (m.id in dismissed) return@firstOrNull false
            /**
             * When promos are off, only SYSTEM messages pass. The list order decides which message
             * is shown first.
             */
            if (m.kind != "SYSTEM" && !promoEnabled) return@firstOrNull false
            true
        }

    /** هر پیامی که SYSTEM نباشد تبلیغاتی حساب می‌شود. */
    fun isPromo(m: Msg): Boolean = m.kind != "SYSTEM"

    /** فقط `keep` شناسهٔ آخر (پیش‌فرض ۲۰۰) از فهرست پیام‌های ردشده نگه داشته می‌شود. */
    fun trimDismissed(ids: List<String>, keep: Int = 200): List<String> =
        if (ids.size <= keep) ids else ids.takeLast(keep)
}
