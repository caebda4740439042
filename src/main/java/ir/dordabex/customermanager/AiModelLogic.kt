package ir.dordabex.customermanager

/**
 * Pure logic for the model-picker / provider-status UI — no Android, no state.
 * Uses [AiServiceConfig] to validate model ids.
 */
object AiModelLogic {

    /** Default cap on how many models the list holds. */
    const val LIST_CAP = 80

    /** A larger cap used when the user opts to see every enumerated model. */
    const val SHOW_ALL_CAP = 400

    /**
     * Builds the picker list: suggested ids first, then fetched ids, trimmed,
     * blank-free and de-duplicated, capped at [cap]. The current model is put
     * in front when it is not already in the capped list.
     */
    fun listFor(
        current: String,
        suggested: List<String>,
        fetched: List<String>,
        cap: Int = LIST_CAP
    ): List<String> {
        // Insertion order is kept, so suggested ids come before fetched ones and a duplicate keeps
        // its first position. Duplicates are detected after trimming, so " x" and "x" collapse
        // into one entry.
        val ordered = LinkedHashSet<String>()
        suggested.filter { it.isNotBlank() }.forEach { ordered.add(it.trim()) }
        fetched.filter { it.isNotBlank() }.forEach { ordered.add(it.trim()) }
        val cur = current.trim()
        return ordered.take(cap).toMutableList().apply {
            // The current id is added after capping, so the list can hold cap + 1 entries, for
            // example 81 with the default cap of 80. It is compared in trimmed form, so a padded
            // current id that is already listed is not added twice.
            if (cur.isNotEmpty() && cur !in this) add(0, cur)
        }
    }

    /** Provider state for the settings status area. ACTIVE = the currently-selected provider. */
    enum class ProviderStatus { ACTIVE, READY, NO_KEY }

    /**
     * The key check comes first, so a current provider without a key reports NO_KEY, not ACTIVE.
     */
    fun providerStatus(hasKey: Boolean, isCurrent: Boolean): ProviderStatus = when {
        !hasKey -> ProviderStatus.NO_KEY
        isCurrent -> ProviderStatus.ACTIVE
        else -> ProviderStatus.READY
    }

    /**
     * Strip provider noise from a fetched id (Gemini's `"models/gemini-2.5-flash"`
     * → `"gemini-2.5-flash"`): trims it and removes a leading `models/`.
     */
    fun cleanModelId(id: String): String = id.trim().removePrefix("models/")

    /**
     * Filter a model list down to models that can actually serve a normal chat
     * prompt. Drops endpoints with a *dedicated* body contract the app doesn't
     * send — speech/TTS/transcription, audio, realtime, image/video, embeddings,
     * rerankers, moderation/guard models, and legacy completion models.
     * The result is cleaned, de-duplicated and sorted.
     */
    fun chatModelsOnly(ids: List<String>): List<String> =
        ids.map(::cleanModelId)
            .filter { it.isNotEmpty() && AiServiceConfig.isValidModelId(it) && !NON_CHAT.containsMatchIn(it) }
            .distinct()
            .sorted()

    /** The model list to show: chat models by default, every valid id when [showAll] is set. */
    fun modelsFrom(ids: List<String>, showAll: Boolean): List<String> =
        if (showAll)
            ids.map(::cleanModelId).filter { it.isNotEmpty() && AiServiceConfig.isValidModelId(it) }.distinct().sorted()
        else
            chatModelsOnly(ids)

    /**
     * Patterns match anywhere in the id and ignore case, so "embed" also drops "text-embedding-3".
     */
    private val NON_CHAT = Regex(
        "whisper|tts|text-to-speech|speech|transcribe|audio|realtime|" +
            "orpheus|playai|guard|safeguard|moderation|embed|rerank|" +
            "dall-e|image|imagen|veo|lyria|sora|video|aqa|ocr|vision-preview|" +
            "babbage|davinci|instruct-0914|search-preview",
        RegexOption.IGNORE_CASE
    )

    /** Default maximum length of a chip label produced by [shortName]. */
    private const val CHIP_MAX = 24

    /** Short, chip-friendly label for a model id: drops any `org/` prefix and trims the tail. */
    fun shortName(model: String, max: Int = CHIP_MAX): String {
        val trimmed = model.trim()
        // An id ending in '/' leaves nothing after the last slash, so the whole trimmed id is
        // used.
        val base = trimmed.substringAfterLast('/').ifEmpty { trimmed }
        // With max 24, a 30-character name becomes its first 23 characters plus "…", which is 24
        // characters.
        return if (base.length > max) base.take(max - 1) + "…" else base
    }

    /** Switching to a provider is allowed only when it has a key. */
    fun canSwitchTo(hasKey: Boolean): Boolean = hasKey

    /** List cap for the current mode: [SHOW_ALL_CAP] when showing all models, else [LIST_CAP]. */
    fun capFor(showAll: Boolean): Int = if (showAll) SHOW_ALL_CAP else LIST_CAP
}
