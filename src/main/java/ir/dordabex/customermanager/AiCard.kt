package ir.dordabex.customermanager

/**
 * جدولِ نتیجهٔ یک ابزار؛ مدل متنِ داده‌اش را از [modelText] می‌گیرد.
 */
data class AiCard(
    /** نامِ ابزار — سطرِ اول متنِ مدل. */
    val tool: String,
    /** عنوان، مثلاً «بدهکاران». */
    val title: String,
    /** حاشیهٔ کوتاهِ عنوان، مثلاً بازهٔ تاریخ. */
    val subtitle: String? = null,
    /** یک جملهٔ اصلی، مثلاً «چهار مشتری بدهکارند». */
    val headline: String? = null,
    /** سرستون‌ها. */
    val columns: List<String> = emptyList(),
    /** سطرها. */
    val rows: List<Row> = emptyList(),
    /** نکات پابینی. */
    val notes: List<String> = emptyList(),
    /** یادداشت فقط برای نمایش؛ به مدل فرستاده نمی‌شود. */
    val localNotes: List<String> = emptyList(),
    /** این ابزار مجاز نبوده است. */
    val denied: Boolean = false,
    /** خلاصه برای نمایش نموداری. */
    val chart: Chart? = null,
) {

    data class Row(
        /** مقادیرِ آماده‌ی نمایش. */
        val cells: List<String>,
        /** مقادیرِ مدل؛ اگر موجود باشند، به‌جای cells به مدل می‌روند. */
        val modelCells: List<String>? = null,
    )

    /** دادهٔ نمودار. */
    data class Chart(
        val labels: List<String>,
        val values: List<Long>,
        val money: Boolean,
    )

    /** متنِ ارسالی به مدل؛ حداکثر [MAX_MODEL_ROWS] سطر. */
    fun modelText(): String = buildString {
        /**
         * Only tool, title, subtitle, headline, columns, rows and notes reach the model;
         * localNotes, denied and chart never do. The closing trim drops the last trailing line
         * break.
         */
        append("[$tool] $title")
        if (!subtitle.isNullOrBlank()) append(" — $subtitle")
        appendLine()
        headline?.let {
            append("نتیجه: $it")
            appendLine()
        }
        if (columns.isNotEmpty()) {
            append(columns.joinToString(" | "))
            appendLine()
        }
        /**
         * Example: with 25 rows, the first 20 are written and then one line reports the 5 left
         * out.
         */
        rows.take(MAX_MODEL_ROWS).forEach {
            // A non-null modelCells wins even when empty, which yields a blank row.
            append((it.modelCells ?: it.cells).joinToString(" | "))
            appendLine()
        }
        if (rows.size > MAX_MODEL_ROWS) {
            append("… و ${rows.size - MAX_MODEL_ROWS} ردیف دیگر")
            appendLine()
        }
        notes.forEach {
            append("نکته: $it")
            appendLine()
        }
    }.trim()

    companion object {
        // Changing this also changes the overflow count shown to the model.
        const val MAX_MODEL_ROWS = 20
    }
}
