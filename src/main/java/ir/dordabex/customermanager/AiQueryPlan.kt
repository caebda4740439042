/*
 * Turns a language model's free-text reply into a checked query plan or a reason for refusing it.
 * extractJson picks one JSON object out of the reply, parse sorts it into clarify, chat,
 * unsupported or steps, and parseStep checks each step against the tools registry and normalizes
 * its arguments. A finance check then rejects a plan whose steps all need finance permission.
 * plannerPrompt describes the same registry to the model, so the prompt and the validator follow
 * one list of tools and parameters. Object properties initialize from top to bottom, so period and
 * tools must stay above toolByName.
 */
package ir.dordabex.customermanager

import org.json.JSONArray
import org.json.JSONObject

/**
 * طرح پیشنهادی مدل (JSON ساختاریافته) را می‌سنجد: هر گام به معنی و محدوده‌اش
 * بررسی می‌شود و اگر طرح اعتبار ندارد، هیچ‌کدام از گام‌هایش اجرا نمی‌شوند.
 */
object AiQueryPlan {

    /** نوع هر پارامتر. */
    enum class Type { PERIOD, INT, TEXT, ENUM }

    /**
     * min and max are inclusive bounds: on the value for INT and on the trimmed length for TEXT.
     * PERIOD and ENUM do not read them. default is used only when an optional parameter is absent
     * or null, and it is stored without being checked.
     */
    data class Param(
        val name: String,
        val type: Type,
        val required: Boolean = true,
        val min: Int = 0,
        val max: Int = 0,
        /** مجموعهٔ مجاز برای ENUM. */
        val values: List<String> = emptyList(),
        /** مقادیر مالی؛ فقط با مجوز مالی مجازند. */
        val financeValues: Set<String> = emptySet(),
        val default: Any? = null,
        /** راهنمای متنی پارامتر. */
        val hint: String = "",
    )

    data class Tool(
        val name: String,
        val description: String,
        val params: List<Param>,
        /** اگر true، ابزار ذاتاً مالی است، صرف‌نظر از مقدار پارامترها. */
        val alwaysFinance: Boolean = false,
    ) {
        /**
         * Normalized args are checked, so ENUM values are already lowercase and defaults are
         * already filled in. For example, compare with metric "revenue" returns true, while
         * top_services with no "by" gets the default "count" and returns false.
         */
        fun needsFinance(args: Map<String, Any>): Boolean =
            alwaysFinance || params.any { p ->
                val v = args[p.name] as? String
                // Non-string arguments, such as INT values, fail the cast and never count as
                // finance.
                p.type == Type.ENUM && v != null && v in p.financeValues
            }
    }

    // ── خروجی پارسر ────────────────────────────────────────────────────────

    /** یک گام آماده اجرا: نام ابزار + آرگومان‌های نرمال‌شده + بازهٔ محاسبه‌شده. */
    data class Step(
        val tool: String,
        val args: Map<String, Any>,
        /** کلید = نام پارامتر PERIOD؛ چون ممکن است دوره چند بار بیاید (compare). */
        val ranges: Map<String, AiDateResolver.Range>,
    )

    /**
     * Each reply ends in exactly one of these outcomes, so the caller can branch on the result
     * without looking at the JSON again.
     */
    sealed class Parsed {
        /** طرح معتبر؛ از ۳ گام اول نگه داشته شده. */
        data class Steps(val steps: List<Step>, val truncated: Boolean = false) : Parsed()
        /** مدل پرسیده؛ متن همان پرسش آماده نمایش است. */
        data class Clarify(val question: String) : Parsed()
        /** درباره داده‌ای است که ثبت نمی‌شود؛ علت دقیق. */
        data class Unsupported(val reason: String) : Parsed()
        /** پرسش درباره سوابق خود تعمیرگاه نیست. */
        object Chat : Parsed()
        /** همهٔ گام‌ها مالی‌اند و مجوز مالی وجود ندارد. */
        data class Denied(val tools: List<String>) : Parsed()
        /** هر دلیل بی‌اعتباری، همهٔ مشکلات در یک‌جا. */
        data class Invalid(val problems: List<String>) : Parsed()
    }

    // ── پارسر ─────────────────────────────────────────────────────────────

    fun parse(raw: String, now: Long, allowFinance: Boolean): Parsed {
        // This returns null only when the reply holds no balanced braces at all.
        val json = extractJson(raw) ?: return invalid("پاسخ مدل JSON نبود.")
        // extractJson may fall back to a run that does not parse, so parsing can still fail here.
        val obj = try { JSONObject(json) } catch (e: Exception) {
            return invalid("JSON نامعتبر است.")
        }

        // "clarify" is checked first and wins even when a "steps" array is also present.
        if (obj.has("clarify")) {
            val q = obj.optString("clarify").trim()
            return if (q.isEmpty() || q.length > MAX_TEXT_REPLY) invalid("متن clarify خالی یا بلند است.")
            else Parsed.Clarify(q)
        }
        // optJSONArray gives null both when "steps" is missing and when it is not an array.
        val stepsArr: JSONArray? = obj.optJSONArray("steps")
        // "chat" and "unsupported" are honoured only when there are no steps to run, and "chat" is
        // checked before "unsupported".
        if (stepsArr == null || stepsArr.length() == 0) {
            if (obj.has("chat")) {
                // Any value that optBoolean does not read as true is reported as invalid rather
                // than treated as ordinary data.
                return if (obj.optBoolean("chat", false)) Parsed.Chat
                else invalid("مقدار chat باید true باشد.")
            }
            if (obj.has("unsupported")) {
                val r = obj.optString("unsupported").trim()
                return if (r.isEmpty() || r.length > MAX_TEXT_REPLY) invalid("متن unsupported خالی یا بلند است.")
                else Parsed.Unsupported(r)
            }
            return if (stepsArr == null) invalid("کلید steps وجود ندارد.")
            else invalid("steps خالی است؛ از clarify یا unsupported استفاده کن.")
        }

        // Only the first MAX_STEPS entries are checked. For example, five steps give a limit of 3
        // and truncated = true, and steps 4 and 5 are ignored even if they are malformed.
        val truncated = stepsArr.length() > MAX_STEPS
        val limit = minOf(stepsArr.length(), MAX_STEPS)
        val steps = ArrayList<Step>()
        val problems = ArrayList<String>()
        val futureProblems = ArrayList<String>()

        for (i in 0 until limit) {
            // Array entries that are not objects, such as strings or numbers, give null here.
            val so = stepsArr.optJSONObject(i)
            if (so == null) {
                problems.add("گام ${i + 1} شیء نیست.")
                continue
            }
            // Every step is checked before anything is decided, so one Invalid result lists the
            // problems of all steps, numbered from 1.
            when (val r = parseStep(so, i + 1, now)) {
                is StepResult.Ok -> steps.add(r.step)
                is StepResult.Bad -> problems.addAll(r.problems)
                is StepResult.Future -> futureProblems.add(r.message)
            }
        }
        // Structural problems take precedence over future-date errors. When only future errors
        // remain, just the first one is reported, as Unsupported.
        if (problems.isNotEmpty()) return Parsed.Invalid(problems)
        if (futureProblems.isNotEmpty()) return Parsed.Unsupported(futureProblems.first())

        // دیوار مالی: اگر مجوز نیست و همهٔ گام‌ها مالی‌اند، طرح رد می‌شود.
        if (!allowFinance) {
            // getValue cannot fail here, because parseStep builds steps only for names found in
            // toolByName.
            val denied = steps.filter { s ->
                toolByName.getValue(s.tool).needsFinance(s.args)
            }
            // The plan is refused only when every step needs finance. A plan with at least one
            // non-finance step is returned as it is from this method.
            if (denied.isNotEmpty() && denied.size == steps.size) {
                // distinct removes repeats when the same finance tool appears in more than one
                // step.
                return Parsed.Denied(denied.map { it.tool }.distinct())
            }
        }
        return Parsed.Steps(steps, truncated)
    }

    /**
     * Future is kept apart from Bad so that a period in the future becomes a user-facing
     * Unsupported answer rather than a plan error.
     */
    private sealed class StepResult {
        data class Ok(val step: Step) : StepResult()
        data class Bad(val problems: List<String>) : StepResult()
        data class Future(val message: String) : StepResult()
    }

    private fun parseStep(o: JSONObject, n: Int, now: Long): StepResult {
        // optString returns an empty string when "tool" is missing, and that name then fails the
        // lookup.
        val toolName = o.optString("tool")
        val tool = toolByName[toolName]
            ?: return StepResult.Bad(listOf("گام $n: ابزار «$toolName» وجود ندارد."))

        val problems = ArrayList<String>()
        // فقط کلیدهایی که این ابزار می‌شناسد؛ بقیه دلیل رد.
        val allowed = tool.params.map { it.name }.toSet() + "tool"
        // An unknown key is recorded but checking goes on, so all problems of the step are
        // reported together.
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k !in allowed) problems.add("گام $n: پارامتر «$k» برای $toolName مجاز نیست.")
        }

        val args = LinkedHashMap<String, Any>()
        val ranges = LinkedHashMap<String, AiDateResolver.Range>()
        var futureMsg: String? = null

        for (p in tool.params) {
            // A JSON null counts the same as an absent key.
            if (!o.has(p.name) || o.isNull(p.name)) {
                when {
                    p.required -> problems.add("گام $n: پارامتر «${p.name}» لازم است.")
                    // The default is stored as it is, for example limit 5 for top_services, and
                    // does not go through the type checks below.
                    p.default != null -> args[p.name] = p.default
                    else -> Unit
                }
                continue
            }
            val raw = o.get(p.name)
            when (p.type) {
                Type.PERIOD -> {
                    // A non-string period, such as a number, is rejected before AiDateResolver is
                    // called.
                    val spec = raw as? String
                    if (spec == null) {
                        problems.add("گام $n: «${p.name}» باید رشته باشد."); continue
                    }
                    when (val res = AiDateResolver.resolve(spec, now)) {
                        is AiDateResolver.Result.Ok -> {
                            // The trimmed code goes into args and the resolved range goes into
                            // ranges under the same parameter name. compare therefore ends up with
                            // two ranges, period_a and period_b.
                            args[p.name] = spec.trim()
                            ranges[p.name] = res.range
                        }
                        is AiDateResolver.Result.Error -> {
                            // Only the first future-date message of a step is kept. Other date
                            // errors count as ordinary problems.
                            if (res.future) { if (futureMsg == null) futureMsg = res.message }
                            else problems.add("گام $n: ${p.name}: ${res.message}")
                        }
                    }
                }
                Type.INT -> {
                    val v = asInt(raw)
                    // The bounds are inclusive. For inactive_customers, days 180 passes the range
                    // 30..1095 and days 20 is rejected.
                    if (v == null || v < p.min || v > p.max)
                        problems.add("گام $n: «${p.name}» باید عددی بین ${p.min} و ${p.max} باشد.")
                    else args[p.name] = v
                }
                Type.ENUM -> {
                    // The value is lowercased before the lookup, so "Revenue" matches the
                    // lowercase entry "revenue".
                    val v = (raw as? String)?.trim()?.lowercase()
                    if (v == null || v !in p.values)
                        problems.add("گام $n: «${p.name}» باید یکی از ${p.values.joinToString("، ")} باشد.")
                    else args[p.name] = v
                }
                Type.TEXT -> {
                    val v = (raw as? String)?.trim()
                    // Length is counted in Kotlin chars after trimming. For example, "@نام1" has
                    // length 5, which is within 2..40.
                    if (v == null || v.length < p.min || v.length > p.max)
                        problems.add("گام $n: «${p.name}» باید متنی ${p.min} تا ${p.max} نویسه باشد.")
                    else args[p.name] = v
                }
            }
        }

        // A step that has both ordinary problems and a future date is reported as Bad.
        if (problems.isNotEmpty()) return StepResult.Bad(problems)
        if (futureMsg != null) return StepResult.Future(futureMsg)
        return StepResult.Ok(Step(toolName, args, ranges))
    }

    // ── لایهٔ استخراج: پاسخ مدل JSON محض نیست ─────────────────────────────
    //
    // پاسخ ممکن است جز JSON متن یا چند شیء دیگر هم داشته باشد. از بین اشیاء
    // سالم، آخرین شیءِ «با کلید شناخته‌شده» برداشته می‌شود؛ وگرنه آخرین شیء
    // سالم و در نهایت آخرین شیء متعادل.
    private val PLAN_KEYS = listOf("steps", "clarify", "unsupported", "chat")

    /**
     * Preference order: the last parsable object that has a plan key, then the last parsable
     * object, then the last balanced run even if it does not parse. For 'hi {"a":1} {"steps":[]}',
     * the second object is returned.
     */
    internal fun extractJson(raw: String): String? {
        val runs = balancedObjects(raw)
        if (runs.isEmpty()) return null
        val candidates = runs.filter { r -> try { JSONObject(r); true } catch (e: Exception) { false } }
        // asReversed searches from the end, so the last matching object wins. JSONObject(r) is
        // built once for each r, as the receiver of the has reference.
        return candidates.asReversed().firstOrNull { r -> PLAN_KEYS.any(JSONObject(r)::has) }
            ?: candidates.lastOrNull()
            ?: runs.last()
    }

    /**
     * اشیاء سطح بالای متن را با شمارش آکولادها جدا می‌کند؛ آکولادهای درون
     * رشته‌ها (با درنظرگرفتن escape) شمرده نمی‌شوند.
     */
    internal fun balancedObjects(raw: String): List<String> {
        val out = ArrayList<String>()
        // depth counts the open braces of the current top-level object, and start is the index of
        // its opening brace.
        var depth = 0; var start = -1; var inStr = false; var esc = false
        for (i in raw.indices) {
            val c = raw[i]
            // Inside a string, a backslash escapes the next char, so \" does not end the string
            // and braces are not counted.
            if (inStr) { when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> inStr = false }; continue }
            // A quote starts a string only inside an object, so quotes in surrounding prose are
            // ignored. A '}' at depth 0 is also ignored. Nested objects stay inside their parent's
            // run. For 'a } {"x":"}"}', the result is the single run {"x":"}"}.
            when (c) {
                '"' -> if (depth > 0) inStr = true
                '{' -> { if (depth == 0) start = i; depth += 1 }
                '}' -> if (depth > 0) { depth -= 1; if (depth == 0) out.add(raw.substring(start, i + 1)) }
            }
        }
        // An object still open at the end of the text is left out.
        return out
    }

    /**
     * A Long is accepted only if it fits in an Int, and a Double only if it is whole: 180.0 gives
     * 180, while 180.5 gives null. A string is trimmed and passed through
     * PersianDateUtils.toEnglishDigits before toIntOrNull.
     */
    private fun asInt(v: Any): Int? = when (v) {
        is Int -> v
        is Long -> v.toInt().takeIf { it.toLong() == v }
        is Double -> v.toInt().takeIf { it.toDouble() == v }
        is String -> PersianDateUtils.toEnglishDigits(v.trim()).toIntOrNull()
        else -> null
    }

    /**
     * vararg lets callers pass one or more messages and still get a single Invalid result.
     */
    private fun invalid(vararg p: String): Parsed = Parsed.Invalid(p.toList())

    // ── پرامپت مدل ─────────────────────────────────────────────────────────
    //
    // پرامپت انگلیسی برنامه‌ریز: شکل‌های خروجی، ابزارها، عبارت‌های زمانی و مثال‌ها.
    fun plannerPrompt(allowFinance: Boolean, todayLabel: String): String = buildString {
        appendLine("You are the query planner of a car-repair-shop app. The user writes in Persian.")
        appendLine("You never compute numbers and never answer from memory. Reply with ONE JSON object and nothing else.")
        // todayLabel is inserted as given, and this method does not check its format.
        appendLine("Today is $todayLabel (Jalali calendar).")
        appendLine()
        appendLine("Output shapes:")
        // The three-step limit in the prompt matches MAX_STEPS, which parse enforces by cutting
        // off extra steps.
        appendLine("""{"steps":[{"tool":"<name>", ...params}]}   // 1 to 3 steps; if more are needed, keep the 3 most important""")
        appendLine("""{"clarify":"<one short Persian question>"}   // only if the question is truly ambiguous; never ask for a period a tool does not have""")
        appendLine("""{"unsupported":"<short Persian reason>"}   // about the shop's OWN records, but that data is not recorded (e.g. net profit, salaries)""")
        appendLine("""{"chat":true}   // NOT about the shop's own records: technical or general questions, greetings, writing help""")
        appendLine()
        appendLine("Tools:")
        for (t in tools) {
            // Without finance permission, alwaysFinance tools are left out of the prompt, but
            // parse still accepts them and relies on the finance check.
            if (!allowFinance && t.alwaysFinance) continue
            // Each parameter is rendered as name, "?" if optional, then its type. Without finance
            // permission, top_services becomes "period:time expression, limit?:int 1-10,
            // by?:count".
            val argsDesc = t.params.joinToString(", ") { p ->
                val ty = when (p.type) {
                    Type.PERIOD -> "time expression"
                    Type.INT -> "int ${p.min}-${p.max}"
                    Type.TEXT -> "text"
                    // Finance enum values are hidden from the prompt when permission is missing,
                    // but parseStep still accepts them.
                    Type.ENUM -> p.values.filter { allowFinance || it !in p.financeValues }.joinToString("|")
                }
                "${p.name}${if (p.required) "" else "?"}:$ty"
            }
            appendLine("- ${t.name}($argsDesc): ${t.description}")
        }
        appendLine()
        appendLine("Time expressions (never compute dates yourself):")
        // These codes are the strings that parseStep later passes to AiDateResolver.resolve.
        appendLine("today, yesterday, this_week, last_week, this_month, last_month, this_year, last_year,")
        appendLine("last_N_days, last_N_weeks, last_N_months, month:M, month:M/YYYY, months:A..B, months:A..B/YYYY,")
        appendLine("year:YYYY, date:YYYY/M/D, dates:YYYY/M/D..YYYY/M/D, all.  M is 1-12 or a Persian month name.")
        appendLine("Years are Jalali (e.g. 1404). Omit the year when the user gives none.")
        appendLine("Use only the codes above (English, with underscores). Never write Persian phrases like «ماه گذشته» as a time expression.")
        appendLine("For trend, prefer a period of several months (e.g. last_6_months); by:week only for short periods.")
        appendLine()
        // Tokens must be copied exactly, because find_customer and find_vehicle receive them as
        // their query text.
        appendLine("Privacy tokens: text like @نام1, @تلفن2, @پلاک3 stands for a hidden real name, phone or plate.")
        appendLine("Copy such a token exactly as the query of find_customer or find_vehicle (e.g. \"query\":\"@نام1\").")
        appendLine("Net profit is not recorded (no purchase cost of parts); answer it with unsupported.")
        appendLine()
        appendLine("Examples:")
        appendLine("Q: تعداد مراجعه‌ها از مهر تا آبان؟")
        appendLine("A: {\"steps\":[{\"tool\":\"visits\",\"period\":\"months:مهر..آبان\"}]}")
        appendLine("Q: پرتکرارترین خدمت سه ماه اخیر؟")
        appendLine("A: {\"steps\":[{\"tool\":\"top_services\",\"period\":\"last_3_months\",\"limit\":1}]}")
        appendLine("Q: چرا فرمان برقی سنگین می‌شود؟")
        appendLine("A: {\"chat\":true}")
        appendLine("Q: مشتری‌هایی که شش ماه نیامده‌اند")
        appendLine("A: {\"steps\":[{\"tool\":\"inactive_customers\",\"days\":180}]}")
        appendLine("Q: پرتکرارترین مدل‌ها")
        appendLine("A: {\"steps\":[{\"tool\":\"model_stats\"}]}")
        appendLine("Q: سوابق @نام1")
        appendLine("A: {\"steps\":[{\"tool\":\"find_customer\",\"query\":\"@نام1\"}]}")
        appendLine("Q: روند مراجعه‌ها در شش ماه اخیر")
        appendLine("A: {\"steps\":[{\"tool\":\"trend\",\"metric\":\"visits\",\"period\":\"last_6_months\"}]}")
        appendLine("Q: این ماه هر تعمیرکار چند کار انجام داده؟")
        appendLine("A: {\"steps\":[{\"tool\":\"technician_stats\",\"period\":\"this_month\"}]}")
        // The compare example is shown only with permission, because it uses the finance metric
        // revenue.
        if (allowFinance) {
            appendLine("Q: درآمد این ماه نسبت به ماه قبل؟")
            appendLine("A: {\"steps\":[{\"tool\":\"compare\",\"metric\":\"revenue\",\"period_a\":\"this_month\",\"period_b\":\"last_month\"}]}")
        }
    }.trim()

    // ── ابزارهای مجاز ──────────────────────────────────────────────────────
    //
    // ترتیب این فهرست همان ترتیب نمایش ابزارها در پرامپت است.
    private val period = Param("period", Type.PERIOD, hint = "time expression")
    /**
     * Builds an optional INT "limit" parameter with minimum 1; limit(5, 10) accepts 1 to 10 and
     * fills in 5 when it is missing.
     */
    private fun limit(def: Int, max: Int) = Param("limit", Type.INT, required = false, min = 1, max = max, default = def)

    /**
     * Tool names must be unique because toolByName is keyed by name. Each tool's parameter names,
     * plus "tool", are the only keys parseStep allows in a step.
     */
    val tools: List<Tool> = listOf(
        Tool(
            "revenue", "total income in a period", listOf(period), alwaysFinance = true,
        ),
        Tool(
            "visits", "number of visits in a period (a visit = one customer on one day)",
            listOf(period),
        ),
        Tool(
            "avg_invoice", "average invoice amount in a period", listOf(period), alwaysFinance = true,
        ),
        Tool(
            "compare", "compare one metric between two periods",
            listOf(
                Param("metric", Type.ENUM, values = listOf("visits", "new_customers", "returning_customers", "revenue", "avg_invoice"),
                    financeValues = setOf("revenue", "avg_invoice")),
                Param("period_a", Type.PERIOD, hint = "first period"),
                Param("period_b", Type.PERIOD, hint = "second period"),
            ),
        ),
        Tool(
            "top_services", "most frequent services in a period",
            listOf(period, limit(5, 10),
                Param("by", Type.ENUM, required = false, values = listOf("count", "revenue"),
                    financeValues = setOf("revenue"), default = "count")),
        ),
        Tool(
            "top_customers", "customers ranked by visits or spending in a period (anonymous reference numbers)",
            listOf(period, limit(5, 10),
                Param("by", Type.ENUM, required = false, values = listOf("visits", "spent"),
                    financeValues = setOf("spent"), default = "visits")),
        ),
        Tool(
            "inactive_customers", "customers who have not visited for at least N days",
            listOf(Param("days", Type.INT, min = 30, max = 1095), limit(10, 20)),
        ),
        Tool(
            "find_customer", "look up a customer's history by name or phone text typed in the question",
            listOf(Param("query", Type.TEXT, min = 2, max = 40)),
        ),
        Tool(
            "find_vehicle", "look up a vehicle's service history by plate or model text typed in the question",
            listOf(Param("query", Type.TEXT, min = 2, max = 40)),
        ),
        Tool(
            "brand_stats", "all-time vehicle statistics (no period) for one brand, or all brands ranked if brand is omitted",
            listOf(Param("brand", Type.TEXT, required = false, min = 1, max = 30)),
        ),
        Tool(
            "model_stats", "all-time vehicle statistics (no period) for one model, or all models ranked if model is omitted",
            listOf(Param("model", Type.TEXT, required = false, min = 1, max = 40)),
        ),
        Tool(
            "new_vs_returning", "new versus returning customers in a period", listOf(period),
        ),
        Tool(
            "trend", "one metric per month or per week across a period, shown as a chart (trend, growth, month by month)",
            listOf(
                Param("metric", Type.ENUM, values = listOf("visits", "new_customers", "revenue", "avg_invoice"),
                    financeValues = setOf("revenue", "avg_invoice")),
                period,
                Param("by", Type.ENUM, required = false, values = listOf("month", "week"), default = "month"),
            ),
        ),
        Tool(
            "technician_stats", "repair operations per technician (the person who performed them) in a period",
            listOf(period, limit(10, 20)),
        ),
        Tool(
            "revenue_breakdown", "income split into labor, parts and side costs (only invoices recorded through intake) in a period",
            listOf(period), alwaysFinance = true,
        ),
    )

    /**
     * This must stay below tools, because object properties initialize in order and tools would
     * not yet be set.
     */
    private val toolByName = tools.associateBy { it.name }

    /** حداکثر تعداد گام‌های یک طرح. */
    const val MAX_STEPS = 3

    /**
     * This limits the length of the clarify and unsupported texts, in chars, after trimming.
     */
    private const val MAX_TEXT_REPLY = 200
}
