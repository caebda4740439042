/*
 * Turns assistant markdown into an Android Spannable by running AiMarkdown.parse and mapping each
 * parsed span onto one or more native spans. Spans are applied in list order, so nested bold and
 * italic ranges overlap as separate spans.
 */
package ir.dordabex.customermanager

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

/**
 * Applies [AiMarkdown] spans as native Android Spannable styles.
 */
object AiMarkdownRenderer {

    /**
     * Render assistant markdown as a [Spannable].
     *
     * @param quoteColor the ARGB colour used for blockquote text.
     */
    fun render(raw: String, quoteColor: Int): Spannable {
        // parse already collapses blank lines and trims the text, so span offsets index straight
        // into r.text.
        val r = AiMarkdown.parse(raw)
        val sb = SpannableStringBuilder(r.text)
        for (sp in r.spans) {
            // Skips empty or out-of-range spans, because setSpan throws on an invalid range.
            if (sp.start < 0 || sp.end > sb.length || sp.start >= sp.end) continue
            when (sp.style) {
                // EXCLUSIVE_EXCLUSIVE keeps a style from spreading to text later inserted at
                // either edge.
                AiMarkdown.Style.BOLD -> sb.setSpan(StyleSpan(Typeface.BOLD), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                AiMarkdown.Style.ITALIC -> sb.setSpan(StyleSpan(Typeface.ITALIC), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                AiMarkdown.Style.CODE -> {
                    sb.setSpan(TypefaceSpan("monospace"), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(BackgroundColorSpan(CODE_BACKGROUND), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                AiMarkdown.Style.HEADING -> {
                    sb.setSpan(StyleSpan(Typeface.BOLD), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The parser caps level at 3, so level 1 gets 1.20x, level 2 gets 1.12x, and
                    // any other level, including 0, gets 1.05x.
                    val scale = when (sp.level) { 1 -> 1.20f; 2 -> 1.12f; else -> 1.05f }
                    sb.setSpan(RelativeSizeSpan(scale), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                AiMarkdown.Style.QUOTE -> {
                    sb.setSpan(StyleSpan(Typeface.ITALIC), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(ForegroundColorSpan(quoteColor), sp.start, sp.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        // The builder itself is returned, since SpannableStringBuilder implements Spannable.
        return sb
    }

    // Translucent grey fill behind code runs.
    private const val CODE_BACKGROUND = 0x22888888
}
