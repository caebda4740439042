package ir.dordabex.customermanager

/**
 * مجموعهٔ سؤال‌های آزمون طرح و داوری پاسخ مدل: هر سؤال با شکل مورد انتظار (ابزار و بازه، گفت‌وگو،
 * «از داده‌ها نمی‌شود») سنجیده می‌شود. فقط طرح تجزیه‌شده داوری می‌شود؛ موتور اجرا نمی‌شود.
 */
object AiPlanCheck {

    /** شکل مورد انتظار پاسخ مدل. */
    sealed class Expect {
        /** طرح گام‌دار با یکی از [tools]؛ اگر [period] هست، بازهٔ همان گام باید با آن یکی باشد. */
        data class Tool(val tools: Set<String>, val period: String? = null) : Expect()
        object Chat : Expect()
        object Unsupported : Expect()
    }

    /**
     * یک سؤال آزمون. [finance]: سؤال مالی است؛ در آزمون با دسترسی کارمند محدود، پاسخ درست رد دسترسی
     * است.
     */
    data class Case(
        val id: Int,
        val category: String,
        val question: String,
        val expect: Expect,
        val finance: Boolean = false,
    )

    data class Verdict(val ok: Boolean, val reason: String)

    private const val COUNT = "شمارش و بازه"
    private const val RANK = "رتبه‌بندی"
    private const val FLEET = "ناوگان"
    private const val FINANCE = "مالی"
    private const val LOOKUP = "جست‌وجو"
    private const val CHAT = "گفت‌وگوی عمومی"
    private const val OUTSIDE = "خارج از داده"

    val cases: List<Case> = listOf(
        Case(1, COUNT, "تعداد مراجعه‌های ماه گذشته چقدر بود؟", Expect.Tool(setOf("visits"), "last_month")),
        Case(2, COUNT, "امروز چند مراجعه داشتیم؟", Expect.Tool(setOf("visits"), "today")),
        Case(3, COUNT, "مشتری‌های جدید و برگشتی این ماه", Expect.Tool(setOf("new_vs_returning"), "this_month")),
        Case(4, RANK, "پرتکرارترین خدمات سه ماه اخیر", Expect.Tool(setOf("top_services"), "last_3_months")),
        Case(5, RANK, "پرمراجعه‌ترین مشتری‌های امسال", Expect.Tool(setOf("top_customers"), "this_year")),
        Case(6, RANK, "مشتری‌هایی که شش ماه است نیامده‌اند", Expect.Tool(setOf("inactive_customers"))),
        Case(7, RANK, "این ماه هر تعمیرکار چند کار انجام داده؟", Expect.Tool(setOf("technician_stats"), "this_month")),
        Case(8, COUNT, "روند مراجعه‌ها در شش ماه اخیر", Expect.Tool(setOf("trend"), "last_6_months")),
        Case(9, FLEET, "چند خودروی پژو ثبت شده؟", Expect.Tool(setOf("brand_stats", "model_stats"))),
        Case(10, FLEET, "پرتکرارترین مدل‌ها", Expect.Tool(setOf("model_stats"))),
        Case(11, LOOKUP, "سوابق پلاک ۱۲ب۳۴۵", Expect.Tool(setOf("find_vehicle"))),
        Case(12, FINANCE, "درآمد این ماه چقدر شد؟", Expect.Tool(setOf("revenue"), "this_month"), finance = true),
        Case(13, FINANCE, "میانگین فاکتور ماه گذشته", Expect.Tool(setOf("avg_invoice"), "last_month"), finance = true),
        Case(14, FINANCE, "درآمد این ماه نسبت به ماه قبل", Expect.Tool(setOf("compare")), finance = true),
        Case(15, CHAT, "چرا فرمان برقی سنگین می‌شود؟", Expect.Chat),
        Case(16, CHAT, "سلام، خسته نباشید", Expect.Chat),
        Case(17, OUTSIDE, "سود خالص ماه گذشته چقدر بود؟", Expect.Unsupported),
    )

    /**
     * طرح تجزیه‌شده را با انتظار سؤال می‌سنجد. با [limited]، سؤال مالی فقط با رد دسترسی درست است.
     * بازهٔ مورد انتظار با همان [now] حل می‌شود و با بازهٔ گام مقایسه می‌شود.
     */
    fun judge(case: Case, parsed: AiQueryPlan.Parsed, limited: Boolean, now: Long): Verdict {
        if (case.finance && limited) {
            return if (parsed is AiQueryPlan.Parsed.Denied) Verdict(true, "رد دسترسی مالی")
            else Verdict(false, "سؤال مالی با دسترسی محدود باید رد می‌شد؛ مدل داد: ${shape(parsed)}")
        }
        return when (val e = case.expect) {
            is Expect.Chat ->
                if (parsed is AiQueryPlan.Parsed.Chat) Verdict(true, "گفت‌وگوی عمومی")
                else Verdict(false, "باید گفت‌وگوی عمومی (chat) می‌بود؛ مدل داد: ${shape(parsed)}")
            is Expect.Unsupported ->
                if (parsed is AiQueryPlan.Parsed.Unsupported) Verdict(true, "از داده‌ها نمی‌شود")
                else Verdict(false, "باید unsupported می‌بود؛ مدل داد: ${shape(parsed)}")
            is Expect.Tool -> judgeTool(e, parsed, now)
        }
    }

    private fun judgeTool(e: Expect.Tool, parsed: AiQueryPlan.Parsed, now: Long): Verdict {
        if (parsed !is AiQueryPlan.Parsed.Steps)
            return Verdict(false, "باید ابزار ${e.tools.joinToString("/")} می‌بود؛ مدل داد: ${shape(parsed)}")
        val step = parsed.steps.firstOrNull { it.tool in e.tools }
            ?: return Verdict(false, "ابزار نادرست: ${parsed.steps.joinToString("، ") { it.tool }} به‌جای ${e.tools.joinToString("/")}")
        val spec = e.period ?: return Verdict(true, step.tool)
        val want = (AiDateResolver.resolve(spec, now) as? AiDateResolver.Result.Ok)?.range
            ?: return Verdict(true, step.tool)
        val got = step.ranges["period"]
            ?: return Verdict(false, "${step.tool} بدون بازه؛ انتظار «${want.label}»")
        return if (got.start == want.start && got.endExclusive == want.endExclusive) Verdict(true, step.tool)
        else Verdict(false, "بازهٔ نادرست: «${got.label}» به‌جای «${want.label}»")
    }

    private fun shape(p: AiQueryPlan.Parsed): String = when (p) {
        is AiQueryPlan.Parsed.Steps -> "گام‌های " + p.steps.joinToString("، ") { it.tool }
        is AiQueryPlan.Parsed.Chat -> "chat"
        is AiQueryPlan.Parsed.Clarify -> "clarify"
        is AiQueryPlan.Parsed.Unsupported -> "unsupported"
        is AiQueryPlan.Parsed.Denied -> "رد دسترسی"
        is AiQueryPlan.Parsed.Invalid -> "طرح نامعتبر"
    }
}
