package ir.dordabex.customermanager

import android.content.Context
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * ارتباط با سرویس هوش مصنوعی کاربر (کلید خودش): گفت‌وگو، فهرست مدل‌ها و آزمایش کلید و مدل.
 *
 * همهٔ ارائه‌دهنده‌ها جز Anthropic با قالب سازگار با OpenAI (`/chat/completions`، `/models`) روی
 * [AiProvider.baseUrl] صحبت می‌کنند؛ Anthropic با قالب خودش (`/messages`، سرآیند `x-api-key`).
 * خطای HTTP با [AiErrorRules] به پیام فارسی تبدیل و به شکل [AiException] داده می‌شود.
 */
object AiClient {

    private const val ANTHROPIC_VERSION = "2023-06-01"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 90_000
    /** سقف پاسخ Anthropic (در این قالب لازم است). */
    private const val MAX_TOKENS = 2048
    /** دمای پیش‌فرض؛ مدلی که نپذیرد یک بار بدون آن دوباره خوانده می‌شود. */
    private const val TEMPERATURE = 0.2

    const val NOT_CONFIGURED_TEXT =
        "هوش مصنوعی هنوز تنظیم نشده است. در «تنظیمات هوش مصنوعی» سرویس و کلید API را وارد کنید."
    private const val EMPTY_REPLY_TEXT = "سرویس هوش مصنوعی پاسخ خالی داد؛ دوباره تلاش کنید."

    /** یک پیام گفت‌وگو؛ [imageBase64] تصویر JPEG پیوست (فقط برای پیام کاربر). */
    data class Message(val role: String, val content: String, val imageBase64: String? = null)

    data class ChatResult(val text: String, val totalTokens: Int, val model: String)

    data class Probe(val totalTokens: Int)

    /**
     * فهرست مدل برای انتخاب. [fromService]: فهرست از خود سرویس آمده (نه فقط پیشنهادها)؛
     * [error]: پیام خطای دریافت، در کنار فهرست پیشنهادی.
     */
    data class ModelList(val models: List<String>, val fromService: Boolean, val error: String? = null)

    /** خطای سرویس با پیام فارسی آماده نمایش. */
    class AiException(
        message: String,
        val code: Int = 0,
        val kind: AiErrorRules.Kind = AiErrorRules.Kind.UNKNOWN,
        /** ثانیه‌های Retry-After سرویس (صفر اگر نفرستاده). */
        val retryAfterSec: Int = 0,
    ) : Exception(message)

    /**
     * گفت‌وگو با سرویس و مدل ذخیره‌شده. مدلی که نپذیرد دما داشته باشد یک بار بدون دما، و مدلی که
     * پیدا نشود یک بار با مدل پیش‌فرض فهرست سرویس‌ها (اگر فرق دارد و معتبر است) دوباره خوانده می‌شود.
     */
    suspend fun chat(context: Context, messages: List<Message>): ChatResult {
        val provider = AiPrefs.getProvider(context)
        val key = AiPrefs.getApiKey(context, provider)
        if (key.isBlank()) throw AiException(NOT_CONFIGURED_TEXT)
        val model = AiPrefs.getModel(context, provider)
        return try {
            sendWithTemperatureRetry(provider, key, model, messages)
        } catch (e: AiException) {
            if (e.kind != AiErrorRules.Kind.MODEL_NOT_FOUND) throw e
            val fallback = AiServiceConfig.fallbackModel(model, AiServiceStore.defaultModel(context, provider))
                ?: throw e
            sendWithTemperatureRetry(provider, key, fallback, messages)
        }
    }

    /** یک درخواست کوچک با کلید و مدل داده‌شده (بدون ذخیره). */
    suspend fun testKeyAndModel(provider: AiProvider, key: String, model: String): Probe {
        val r = send(provider, key, model, listOf(Message("user", "سلام؛ فقط بنویس: OK")), null)
        return Probe(r.totalTokens)
    }

    /**
     * فهرست مدل‌های سرویس با این کلید: پیشنهادها اول، بعد مدل‌های گفت‌وگوی سرویس (یا همه، با
     * «نمایش همه»). در خطا فهرست پیشنهادی با پیام خطا برمی‌گردد؛ جز لغو، استثنایی بیرون نمی‌آید.
     */
    suspend fun listModels(context: Context, provider: AiProvider, key: String): ModelList {
        val showAll = AiPrefs.getShowAllModels(context)
        val current = AiPrefs.getModel(context, provider)
        val suggested = AiServiceStore.suggestedModels(context, provider)
        return try {
            val fetched = AiModelLogic.modelsFrom(fetchModelIds(provider, key.trim()), showAll)
            ModelList(
                AiModelLogic.listFor(current, suggested, fetched, AiModelLogic.capFor(showAll)),
                fromService = fetched.isNotEmpty(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val msg = if (e is AiException) e.message.orEmpty() else UserMessages.friendly(e)
            ModelList(AiModelLogic.listFor(current, suggested, emptyList()), fromService = false, error = msg)
        }
    }

    // ───── درخواست‌ها ─────

    private suspend fun sendWithTemperatureRetry(
        provider: AiProvider, key: String, model: String, messages: List<Message>,
    ): ChatResult = try {
        send(provider, key, model, messages, TEMPERATURE)
    } catch (e: AiException) {
        if (e.kind != AiErrorRules.Kind.TEMPERATURE) throw e
        send(provider, key, model, messages, null)
    }

    private suspend fun send(
        provider: AiProvider, key: String, model: String, messages: List<Message>, temperature: Double?,
    ): ChatResult = withContext(Dispatchers.IO) {
        if (provider.usesAnthropicFormat) {
            val system = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }
            val body = JSONObject().put("model", model).put("max_tokens", MAX_TOKENS)
            if (system.isNotBlank()) body.put("system", system)
            if (temperature != null) body.put("temperature", temperature)
            val arr = JSONArray()
            for (m in messages.filter { it.role != "system" }) {
                val content: Any = if (m.imageBase64 == null) m.content else JSONArray()
                    .put(JSONObject().put("type", "image").put("source", JSONObject()
                        .put("type", "base64").put("media_type", "image/jpeg").put("data", m.imageBase64)))
                    .put(JSONObject().put("type", "text").put("text", m.content))
                arr.put(JSONObject().put("role", m.role).put("content", content))
            }
            body.put("messages", arr)
            val o = request(provider, key, "/messages", body)
            val parts = o.optJSONArray("content") ?: JSONArray()
            val text = buildString {
                for (i in 0 until parts.length()) {
                    val p = parts.optJSONObject(i) ?: continue
                    if (p.optString("type") == "text") append(p.optString("text"))
                }
            }
            val usage = o.optJSONObject("usage")
            val tokens = (usage?.optInt("input_tokens") ?: 0) + (usage?.optInt("output_tokens") ?: 0)
            if (text.isBlank()) throw AiException(EMPTY_REPLY_TEXT)
            ChatResult(text, tokens, model)
        } else {
            val body = JSONObject().put("model", model)
            if (temperature != null) body.put("temperature", temperature)
            val arr = JSONArray()
            for (m in messages) {
                val content: Any = if (m.imageBase64 == null) m.content else JSONArray()
                    .put(JSONObject().put("type", "text").put("text", m.content))
                    .put(JSONObject().put("type", "image_url").put("image_url",
                        JSONObject().put("url", "data:image/jpeg;base64," + m.imageBase64)))
                arr.put(JSONObject().put("role", m.role).put("content", content))
            }
            body.put("messages", arr)
            val o = request(provider, key, "/chat/completions", body)
            val text = o.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
                ?.takeUnless { it.isNull("content") }?.optString("content").orEmpty()
            if (text.isBlank()) throw AiException(EMPTY_REPLY_TEXT)
            ChatResult(text, o.optJSONObject("usage")?.optInt("total_tokens") ?: 0, model)
        }
    }

    /** شناسه‌های مدل سرویس (`data[].id`، هر دو قالب). */
    private suspend fun fetchModelIds(provider: AiProvider, key: String): List<String> =
        withContext(Dispatchers.IO) {
            val data = request(provider, key, "/models", null).optJSONArray("data") ?: JSONArray()
            (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf { id -> id.isNotBlank() } }
        }

    /** یک درخواست (POST با [body]، GET بدون آن)؛ پاسخ غیر ۲xx ← [AiException] با پیام فارسی. */
    private fun request(provider: AiProvider, key: String, path: String, body: JSONObject?): JSONObject {
        val conn = URL(provider.baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            if (provider.usesAnthropicFormat) {
                conn.setRequestProperty("x-api-key", key)
                conn.setRequestProperty("anthropic-version", ANTHROPIC_VERSION)
            } else {
                conn.setRequestProperty("Authorization", "Bearer $key")
            }
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = readText(conn.errorStream)
                val retryAfter = conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull() ?: 0
                throw AiException(AiErrorRules.friendly(code, err), code, AiErrorRules.classify(code, err), retryAfter)
            }
            return JSONObject(readText(conn.inputStream))
        } finally {
            conn.disconnect()
        }
    }

    private fun readText(stream: InputStream?): String =
        stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
}
