package ir.dordabex.customermanager

import org.json.JSONObject

/**
 * Remote AI-service registry: one JSON (ai_services.json, served next to the
 * update manifest) lists providers and their default/suggested models.
 *
 * Pure on purpose: parsing, validation, the per-provider model lookup with
 * built-in fallback, and the sibling-URL derivation. No I/O, no Android.
 */
object AiServiceConfig {

    /** Registry format version this build understands; anything else ⇒ reject the file. */
    const val SUPPORTED_VERSION = 1
    /** Sibling of the update manifest. */
    const val FILE_NAME = "ai_services.json"
    /** Defensive cap — a malformed/hostile payload must not balloon the dropdown. */
    const val MAX_SUGGESTED = 12

    /** Allowed model-id syntax. */
    private val MODEL_ID = Regex("")
    /** Provider ids this app build knows; anything else in the file is ignored. */
    private val KNOWN = setOf("", "openai", "anthropic", "gemini", "deepseek")

    data class Service(val defaultModel: String, val suggestedModels: List<String>)
    data class Config(val updated: String, val services: Map<String, Service>)

    /** True when [id] is a syntactically safe model id. */
    fun isValidModelId(id: String): Boolean = MODEL_ID.matches(id)

    /**
     * Parses + validates the registry JSON. Returns null on ANY structural
     * problem (bad JSON, wrong version, no services, size over cap) so the caller
     * keeps the previous/built-in model — we never half-apply a broken file.
     * Per-model garbage is dropped individually; a service with no valid
     * defaultModel is dropped (caught by the map emptiness check).
     */
    fun parse(raw: String?): Config? {
        if (raw.isNullOrBlank() || raw.length > 64_000) return null
        val root = try { JSONObject(raw.trimStart(*charArrayOf())) } catch (_: Exception) { return null }
        if (root.optInt("version", -1) != SUPPORTED_VERSION) return null
        val svcs = root.optJSONObject("services") ?: return null
        val out = LinkedHashMap<String, Service>()
        for (id in KNOWN) {
            val obj = svcs.optJSONObject(id) ?: continue
            val def = obj.optString("defaultModel").trim()
            if (!isValidModelId(def)) continue
            val suggested = ArrayList<String>().apply { add(def) }
            val arr = obj.optJSONArray("suggestedModels")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.optString(i).trim()
                    if (isValidModelId(m) && m !in suggested) suggested.add(m)
                    if (suggested.size >= MAX_SUGGESTED) break
                }
            }
            out[id] = Service(def, suggested)
        }
        if (out.isEmpty()) return null
        val updated = root.optString("updated").take(32)
        return Config(updated, out)
    }

    /** Server default for [providerId], or [builtIn] when the registry is absent/has no usable entry. */
    fun defaultModel(config: Config?, providerId: String, builtIn: String): String =
        config?.services?.get(providerId)?.defaultModel ?: builtIn

    /** Server suggestion list for [providerId], or the built-in [builtIn] list as fallback. */
    fun suggestedModels(config: Config?, providerId: String, builtIn: List<String>): List<String> =
        config?.services?.get(providerId)?.suggestedModels ?: builtIn

    /** A fallback retry should only try a DIFFERENT, valid server default. */
    fun fallbackModel(current: String, serverDefault: String): String? =
        if (serverDefault.isNotBlank() && serverDefault != current && isValidModelId(serverDefault)) serverDefault else null

    /**
     * ai_services.json that sits beside [manifestUrl] (e.g. .../latest.json
     * → .../ai_services.json). Null if [manifestUrl] isn't an https URL with a path.
     */
    fun urlFromManifest(manifestUrl: String): String? {
        val u = manifestUrl.trim()
        if (!u.startsWith("https://")) return null
        val slash = u.lastIndexOf('/')
        if (slash < "https://".length) return null
        return u.substring(0, slash + 1) + FILE_NAME
    }
}
