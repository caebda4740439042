/*
 * Turns an AI service's HTTP status code and response body into a Kind, and then into a Persian
 * message for the user. detailOf pulls a readable error text out of the body. classify lowercases
 * that text together with the raw body and tests it against keyword regexes in a fixed priority
 * order. message picks the text for each Kind, and friendly chains all three steps.
 */
package ir.dordabex.customermanager

import org.json.JSONArray
import org.json.JSONObject

/**
 * [AiErrorRules] — طبقه‌بندی خطای API سرویس هوش مصنوعی.
 *
 * کد HTTP و بدنهٔ پاسخ → نوع خطا → پیام فارسی با راهنمای عملی.
 */
object AiErrorRules {

    enum class Kind {
        BAD_KEY, FORBIDDEN, REGION, NO_CREDIT, MODEL_NOT_FOUND,
        RATE_LIMIT, SERVER, TEMPERATURE, NO_VISION, UNKNOWN,
    }

    private val REGION = Regex("location|region|country|territor|geograph|not available in your|unsupported_country|sanction")
    private val CREDIT = Regex("quota|billing|credit|balance|insufficient|payment|exceeded your current|out of funds|prepay")
    private val KEY = Regex("api key|api_key|apikey|invalid key|unauthori[sz]ed|authentication|invalid x-api-key|incorrect api")
    private val MODEL = Regex(
        "model.{0,60}(not found|does not exist|not exist|deprecated|decommission|retired|unavailable|no longer)" +
                "|(not found|unknown|invalid).{0,20}model|model_not_found",
    )
    private val TEMPERATURE = Regex("temperature")
    private val VISION = Regex("image|vision|multimodal|multi-modal|modalit")

    /** استخراج متن خطای معنادار از بدنهٔ JSON (`error.message` و شکل‌های رایج). */
    fun detailOf(body: String): String? {
        return try {
            val trimmed = body.trim()
            // A top-level JSON array uses only its first element; an empty array throws and lands
            // in the catch.
            val o = if (trimmed.startsWith("[")) JSONArray(trimmed).getJSONObject(0) else JSONObject(trimmed)
            val err = o.opt("error")
            when {
                // Falls back from message to status. If both are blank the result is null, and the
                // outer message field is not tried.
                err is JSONObject -> err.optString("message").ifBlank { err.optString("status") }.ifBlank { null }
                err is String && err.isNotBlank() -> err
                else -> o.optString("message").ifBlank { null }
            }
        } catch (e: Exception) {
            // A body that is not JSON is returned raw only when it is non-empty and at most 300
            // characters; otherwise the result is null.
            body.trim().takeIf { it.isNotEmpty() && it.length <= 300 }
        }
    }

    fun classify(code: Int, body: String): Kind {
        val detail = detailOf(body).orEmpty()
        // The detail is matched together with the raw body, so a keyword in either one counts.
        val t = "$detail $body".lowercase()
        return when {
            // The order of branches matters: region wording wins over every later rule except on
            // 429. For example, a 403 that mentions "country" becomes REGION, not FORBIDDEN.
            REGION.containsMatchIn(t) && code != 429 -> Kind.REGION
            code == 451 -> Kind.REGION
            // A 429 whose text contains "quota" is NO_CREDIT, never RATE_LIMIT.
            code == 402 || (CREDIT.containsMatchIn(t) && code in listOf(400, 402, 403, 429)) -> Kind.NO_CREDIT
            code == 400 && TEMPERATURE.containsMatchIn(t) -> Kind.TEMPERATURE
            code == 400 && VISION.containsMatchIn(t) && !KEY.containsMatchIn(t) -> Kind.NO_VISION
            // Every 404 maps here, and so does model wording on any code outside 5xx.
            code == 404 || (MODEL.containsMatchIn(t) && code !in 500..599) -> Kind.MODEL_NOT_FOUND
            code == 401 || KEY.containsMatchIn(t) -> Kind.BAD_KEY
            code == 403 -> Kind.FORBIDDEN
            code == 429 -> Kind.RATE_LIMIT
            code in 500..599 -> Kind.SERVER
            else -> Kind.UNKNOWN
        }
    }

    /** پیام کاربرپسند نهایی برای نمایش به کاربر. */
    fun message(kind: Kind, code: Int, detail: String?): String {
        val shown = detail?.takeIf { it.isNotBlank() }
        // Whitespace is collapsed and the text is capped at 120 characters; only the UNKNOWN
        // message uses this suffix.
        val suffix = if (shown != null) " پاسخ سرویس: ${shown.replace(Regex("\\s+"), " ").take(120)}" else ""
        return when (kind) {
            Kind.BAD_KEY -> "کلید API نامعتبر است یا اجازه\u200cی دسترسی ندارد. کلید را در تنظیمات بررسی کنید."
            Kind.FORBIDDEN -> "سرویس دسترسی را رد کرد (کد 403). یا کلید نامعتبر است، یا این سرویس از موقعیت فعلی شما " +
                    "(بدون فیلترشکن) بسته است. کلید را بررسی کنید و با فیلترشکن هم امتحان کنید."
            Kind.REGION -> "این سرویس از موقعیت فعلی شما (ایران یا بدون فیلترشکن) در دسترس نیست. سرویس دیگری انتخاب کنید یا با VPN امتحان کنید."
            Kind.NO_CREDIT -> "اعتبار یا سهمیه\u200cی حساب این سرویس تمام شده است. حساب سرویس را شارژ کنید یا سرویس دیگری انتخاب کنید."
            Kind.MODEL_NOT_FOUND -> "مدل انتخاب\u200cشده در این سرویس وجود ندارد یا بازنشسته شده است. مدل دیگری انتخاب کنید."
            Kind.RATE_LIMIT -> "محدودیت تعداد درخواست. کمی صبر کنید و دوباره تلاش کنید."
            Kind.SERVER -> "سرویس هوش مصنوعی موقتاً در دسترس نیست."
            Kind.TEMPERATURE -> "این مدل تنظیمات پیش\u200cفرض را نمی\u200cپذیرد؛ دوباره تلاش کنید."
            Kind.NO_VISION -> "این مدل تصویر را نمی\u200cفهمد. مدل دیگری انتخاب کنید یا پیام را بدون تصویر بفرستید."
            Kind.UNKNOWN -> "خطا در ارتباط با سرویس هوش مصنوعی (کد $code).$suffix"
        }
    }

    /** یک‌مرحله‌ای: از کد + بدنه تا پیام فارسی نهایی. */
    fun friendly(code: Int, body: String): String =
        message(classify(code, body), code, detailOf(body))
}
