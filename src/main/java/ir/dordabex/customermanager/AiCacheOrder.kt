package ir.dordabex.customermanager

/**
 * الگوریتم خالصِ ترتیبِ کَش برای الگوی LRU با زهٔ ثابت — بدون هیچ
 * وابستگی به اندروید.
 */
object AiCacheOrder {

    private const val SEPARATOR = ","

    /** رشتهٔ ترتیب را لیست می‌کند؛ خانه‌های خالی و تکراری حذف می‌شوند. */
    fun parse(raw: String?): List<String> =
        (raw ?: "").split(SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    fun encode(order: List<String>): String = order.joinToString(SEPARATOR)

    /** هیتِ کَش: کلید را پشتِ صف می‌برَد (تازه‌استفاده‌شده = آخرِ لیست).
     *  کلیدِ ناشناخته را لیست را دست‌نخورده برمی‌گردانَد. */
    fun touch(order: List<String>, key: String): List<String> =
        if (key in order) order.filter { it != key } + key else order

    data class Insert(val order: List<String>, val evicted: List<String>)

    /**
     * `key` را به آخرِ صف می‌افزاید؛ هر آنچه از ابتدای صف بیش از `max`
     * بماند (قدیمی‌ترین‌ها) بیرون رانده می‌شود و باید حذف شود.
     * کلیدِ تکراری هم به آخرِ صف می‌رود و تازه قلمداد می‌شود.
     */
    fun insert(order: List<String>, key: String, max: Int): Insert {
        /**
         * A max of zero or less throws IllegalArgumentException.
         */
        require(max > 0)
        /**
         * Removing the key first keeps entries unique, so a re-inserted key moves to the end
         * instead of appearing twice.
         */
        val next = order.filter { it != key } + key
        if (next.size <= max) return Insert(next, emptyList())
        /**
         * Example: [a,b,c] plus d with max 2 gives drop 2, order [c,d] and evicted [a,b].
         */
        val drop = next.size - max
        return Insert(next.drop(drop), next.take(drop))
    }
}
