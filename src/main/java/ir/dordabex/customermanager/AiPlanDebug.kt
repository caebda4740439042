package ir.dordabex.customermanager

/**
 * ابزارهای عیب‌یابی آزمون طرح: تعبیر پاسخ خام مدل، گزارش تفکیکی
 * دسته‌به‌دسته و خطاهای مدل، و زمان‌بندی درخواست‌ها.
 */
object AiPlanDebug {

    /** تا این تعداد تلاش برای درخواست‌های محدودشده (با زمان انتظار بزرگ‌تر). */
    const val RATE_LIMIT_RETRIES = 4

    /** فاصلهٔ میان دو درخواست (میلی‌ثانیه)؛ پس از برخورد به محدودیت، بیشتر. */
    fun pauseMs(hitRateLimit: Boolean): Long = if (hitRateLimit) 4_000L else 1_000L

    /**
     * زمان انتظار پیش از درخواست بعدی پس از محدودیت. اگر ارائه‌دهنده Retry-After
     * فرستاده باشد همان (کران گذاشته‌شده)، وگرنه با تلاش‌های پیاپی کمی بزرگ‌تر می‌شود.
     */
    fun rateLimitWaitMs(attempt: Int, retryAfterSec: Int): Long {
        // A provider Retry-After is used but clamped to 5–90 s. Otherwise the wait grows 20 s per
        // attempt up to 60 s: attempt 1 gives 20 000 ms, attempt 2 gives 40 000 ms, attempt 3 and
        // later give 60 000 ms. Attempt 0 with no Retry-After gives no wait.
        val sec = if (retryAfterSec > 0) retryAfterSec.coerceIn(5, 90)
        else (attempt * 20).coerceAtMost(60)
        return sec * 1000L
    }

    /**
     * تعبیر طرح تجزیه‌شدهٔ مدل، فقط برای مشاهده. خروجی متن‌محور و فهرست‌وار.
     */
    fun explain(p: AiQueryPlan.Parsed): String = when (p) {
        is AiQueryPlan.Parsed.Chat -> "گفت‌وگوی عمومی (بدون دسترسی به داده‌های تعمیرگاه)"
        is AiQueryPlan.Parsed.Unsupported -> "از داده‌ها نمی‌شود: ${p.reason}"
        is AiQueryPlan.Parsed.Denied -> "رد دسترسی مالی: ${p.tools.joinToString("، ")}"
        is AiQueryPlan.Parsed.Clarify -> "پرسش شفاف‌ساز: ${p.question}"
        is AiQueryPlan.Parsed.Invalid -> "نامعتبر:\n" + p.problems.joinToString("\n") { "  - $it" }
        is AiQueryPlan.Parsed.Steps -> buildString {
            for ((i, st) in p.steps.withIndex()) {
                // Arguments that also appear as range keys are dropped here so each value is shown
                // once, on its own range line.
                val args = st.args.filterKeys { it !in st.ranges.keys }
                    .entries.joinToString("، ") { "${it.key}=${it.value}" }
                val ranges = st.ranges.entries.joinToString("\n") { "      ${it.key} ← ${it.value.label}" }
                // The newline goes only between steps, so the text has no leading or trailing
                // blank line.
                if (i > 0) append('\n')
                append("گام ").append(AiQueryEngine.fa(i + 1)).append(": ").append(st.tool)
                if (args.isNotEmpty()) append(" (").append(args).append(')')
                if (ranges.isNotEmpty()) append('\n').append(ranges)
            }
        }
    }

    /**
     * متن گزارش مشاهده‌پذیری یک نوبت.
     * شامل پاسخ خام مدل (همهٔ تلاش‌ها، با برش مرتب) و تعبیر اجرائی طرح.
     */
    fun describe(plan: AiAssistant.PlanResult): String = buildString {
        // The first raw reply is the initial attempt; any later ones come from retries.
        for ((i, raw) in plan.raws.withIndex()) {
            if (i == 0) append("پاسخ خام مدل:") else append("پاسخ خام پس از تلاش دوباره:")
            append('\n').append(raw.trim()).append('\n').append('\n')
        }
        append("تعبیر برنامه:").append('\n').append(explain(plan.parsed)).append('\n')
        if (plan.retried) append("(مدل بار اول طرح معتبر نداد و یک بار تلاش دوباره شد.)").append('\n')
    }.trim()

    /** ردیف نتیجهٔ یک سؤال در گزارش تفکیکی. */
    data class Row(
        val case: AiPlanCheck.Case,
        val plan: AiAssistant.PlanResult?,
        val verdict: AiPlanCheck.Verdict?,
        val error: String? = null,             // پیام خطای ارتباط (جزو نمره حساب نمی‌شود)
    )

    /**
     * گزارش فارسی نتایج یک آزمون: نتیجهٔ کلی + تفکیک دسته‌به‌دسته +
     * خطاهای مدل (سؤال، دلیل، و برش پاسخ آخر مدل).
     *
     * @param providerLabel ارائه‌دهنده (برای عنوان گزارش).
     * @param model نام مدل (برای عنوان گزارش).
     * @param limitedMode آیا آزمون با دسترسی‌های کارمند محدود شد (شبیه‌سازی).
     */
    fun batchReport(
        rows: List<Row>,
        providerLabel: String,
        model: String,
        limitedMode: Boolean,
    ): String {
        val judged = rows.filter { it.verdict != null }
        // Only rows with a verdict are scored, so the `!!` cannot fail here. A row holding just a
        // connection error stays out of the score.
        val passed = judged.count { it.verdict!!.ok }
        val errored = rows.filter { it.error != null }
        val retried = rows.count { it.plan?.retried == true }
        return buildString {
            append("گزارش آزمون طرح — ").append(providerLabel).append(" / ").append(model).append('\n')
            append("نقش آزمون: ").append(if (limitedMode) "کارمند محدود (شبیه‌سازی)" else "مدیر").append('\n')
            append("نتیجه: ").append(AiQueryEngine.fa(passed)).append(" از ").append(AiQueryEngine.fa(judged.size)).append(" درست")
            // Integer division rounds down, so 7 of 9 passed shows 77%. The emptiness check avoids
            // dividing by zero when nothing was judged.
            if (judged.isNotEmpty()) append(" (").append(AiQueryEngine.fa(passed * 100 / judged.size)).append("٪)")
            append('\n')
            if (retried > 0) append("نیاز به تلاش دوباره: ").append(AiQueryEngine.fa(retried)).append(" سؤال").append('\n')
            if (errored.isNotEmpty()) append("خطای ارتباط (جزو نمره نیست): ").append(AiQueryEngine.fa(errored.size)).append(" سؤال").append('\n')
            append('\n')
            append("به تفکیک دسته:").append('\n')
            // groupBy keeps categories in the order they first appear in rows, so the breakdown
            // follows the case order.
            val byCat = judged.groupBy { it.case.category }
            for ((cat, list) in byCat) {
                val ok = list.count { it.verdict!!.ok }
                append("  ").append(cat).append(": ")
                    .append(AiQueryEngine.fa(ok)).append('/').append(AiQueryEngine.fa(list.size)).append('\n')
            }
            val wrong = judged.filter { !it.verdict!!.ok }
            if (wrong.isNotEmpty()) {
                append('\n').append("خطاها:").append('\n')
                for (r in wrong) {
                    append('#').append(r.case.id).append(" «").append(r.case.question).append("»").append('\n')
                    append("  دلیل: ").append(r.verdict!!.reason).append('\n')
                    val last = r.plan?.raws?.lastOrNull()
                    if (last != null) {
                        // The last raw reply is flattened to one line and cut to 300 characters so
                        // each failure stays compact.
                        val snippet = last.trim().replace("\n", " ").take(300)
                        append("  پاسخ مدل: ").append(snippet).append('\n')
                    }
                }
            }
            if (errored.isNotEmpty()) {
                append('\n').append("خطای ارتباط:").append('\n')
                for (r in errored) {
                    append('#').append(r.case.id).append(": ").append(r.error).append('\n')
                }
            }
        }.trim()
    }
}
