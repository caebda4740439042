package ir.dordabex.customermanager

/**
 * کُدامِ سؤال اصلاً به حافظهٔ کَشِ سوال→جواب می‌رود.
 *
 * سؤال‌های کوتاه، سؤال‌هایی با اشارهٔ زمانی و داده‌پرسش‌ها
 * ([AiDataIntent.isDataQuestion]) کَش نمی‌شوند.
 */
object AiCachePolicy {

    /**
     * اشاره‌گرِ زمانیِ صریح — هر واژه مستقل (بدون حرفِ چسبیده در پیش یا پس).
     */
    private val TIME_SENSITIVE = Regex(
        "(?<![\\p{L}])(" +
            // یک‌کلمه‌ای‌های روز/الان
            "امروز|دیروز|فردا|الان|اکنون|همین\u200c?\\s*حالا|" +
            // هفته/ماه/سال فعلی یا گذشته/پیشین
            "این\\s*(هفته|ماه|سال|فصل)|" +
            "ماه\\s*(گذشته|پیش|قبل|جاری)|" +
            "هفته\\s*(گذشته|پیش|قبل)|" +
            "سال\\s*(گذشته|پیش|قبل)|" +
            // یک‌توکن‌های زمانیِ معمول
            "امسال|پارسال|اخیر|آخرین|جدیدترین|تازه\u200cترین|" +
            // قیمت/نرخ
            "قیمت|نرخ" +
            ")(?![\\p{L}])",
    )

    /**
     * چنین سؤالی حافظهٔ کَش دارد یا نه.
     */
    fun isCacheable(question: String): Boolean {
        // Every check below runs on the normalized text, not the raw question.
        val spoken = AiFleetStats.normalize(question)
        // Questions under three characters after normalization are never cached.
        if (spoken.length < 3) return false
        // Time or price words mean the answer depends on when it is asked, so a stored reply could
        // go stale.
        if (spoken.contains(TIME_SENSITIVE)) return false
        if (AiDataIntent.isDataQuestion(spoken)) return false
        return true
    }
}
