package ir.dordabex.customermanager

/** Pure history/chat rules. */
object AiChatLogic {

    const val MAX_CHATS = 100
    const val MAX_ENTRIES_PER_CHAT = 200
    const val MODEL_WINDOW = 40
    const val ERROR_PREFIX = "⚠️ "
    const val UNTITLED = "گفتگوی جدید"
    const val IMAGE_TITLE = "گفتگوی تصویری"

    // Newest first by updatedAt.
    fun sortForList(metas: List<Meta>): List<Meta> = metas.sortedByDescending { it.updatedAt }

    // Ids beyond the newest [max].
    fun idsToPrune(metas: List<Meta>, max: Int = MAX_CHATS): List<String> =
        if (metas.size <= max) emptyList()
        else sortForList(metas).drop(max).map { it.id }

    // Case-insensitive substring match on the normalized title.
    fun filter(metas: List<Meta>, query: String): List<Meta> {
        val q = AiFleetStats.normalize(query).lowercase()
        // A blank query after normalizing returns every chat unfiltered.
        if (q.isEmpty()) return metas
        return metas.filter { AiFleetStats.normalize(it.title).lowercase().contains(q) }
    }

    // First user message (trimmed, one line) up to 40 chars, else cut with "…";
    // empty text gets UNTITLED, the image placeholder gets IMAGE_TITLE.
    fun deriveTitle(firstUserText: String?, imagePlaceholder: String): String {
        val t = firstUserText?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
        if (t.isEmpty()) return UNTITLED
        if (t == imagePlaceholder) return IMAGE_TITLE
        // 39 chars plus the ellipsis keeps titles at 40.
        return if (t.length > 40) t.take(39).trimEnd() + "…" else t
    }

    fun isErrorText(content: String): Boolean = content.startsWith(ERROR_PREFIX)

    // Model context: the last [window] turns.
    fun <T> modelWindow(all: List<T>, window: Int = MODEL_WINDOW): List<T> =
        all.takeLast(window)

    // Like modelWindow, but skips error rows and the user turn left unanswered by each one.
    fun <T> modelWindowSkippingErrors(
        all: List<T>,
        isError: (T) -> Boolean,
        isUser: (T) -> Boolean,
        window: Int = MODEL_WINDOW
    ): List<T> {
        val out = mutableListOf<T>()
        for (e in all) {
            if (isError(e)) {
                // Drops the user turn the error answered, e.g. [user A, error, user B, reply]
                // becomes [user B, reply].
                if (out.isNotEmpty() && isUser(out.last())) out.removeAt(out.lastIndex) // orphaned user turn
                continue
            }
            out.add(e)
        }
        // The window is applied after filtering, so error rows never use up slots.
        return out.takeLast(window)
    }

    fun endsUnanswered(lastRole: String?): Boolean = lastRole == "user"

    // Edit-and-resend: keep everything before the edited turn; null if index is out of range.
    fun <T> truncateForEdit(all: List<T>, index: Int): List<T>? =
        if (index !in all.indices) null else all.subList(0, index).toList()

    fun canEdit(role: String): Boolean = role == "user"

    data class Meta(
        val id: String,
        val title: String,
        val titleAuto: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
        val count: Int,
    )
}
