package ir.dordabex.customermanager

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale

/**
 * Keeps an amount field's digits grouped (`1,250,000`) while typing.
 *
 * Only digits are kept in the raw text; `,` separators are re-inserted and the
 * cursor is kept anchored to the end-relative position so editing in the middle
 * still behaves. Read the value back with [readValue]; set it with [setValue].
 */
object ThousandSeparatorWatcher {

    /**
     * A fixed US locale keeps the separator as ',' and the digits Western whatever the device
     * locale is.
     */
    private val formatter: NumberFormat = NumberFormat.getNumberInstance(Locale.US)

    fun attach(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            // Guards against re-entry, since the setText calls below fire this same watcher again.
            private var isEditing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (isEditing || s == null) return
                isEditing = true

                val original = s.toString()
                // Cursor position measured from the END, so re-inserted commas
                // (which shift absolute index) don't move it.
                val cursorFromEnd = editText.text.length - editText.selectionStart

                val digits = original.filter { it.isDigit() }
                if (digits.isEmpty()) {
                    // Only clears when there is something to clear, so an empty field triggers no
                    // extra text change.
                    if (original.isNotEmpty()) editText.setText("")
                    isEditing = false
                    return
                }
                val formatted = try {
                    // More than 19 digits overflows Long and throws, so the raw digits are kept
                    // without grouping.
                    formatter.format(digits.toLong())
                } catch (e: NumberFormatException) {
                    digits
                }

                // Skipping unchanged text avoids resetting the cursor and sending a redundant
                // change event.
                if (formatted != original) {
                    editText.setText(formatted)
                    // Example: "125000" with the cursor after "1250" is 2 from the end; in
                    // "125,000" that is index 5, still after "1250".
                    val newPos = (editText.text.length - cursorFromEnd)
                        .coerceIn(0, editText.text.length)
                    editText.setSelection(newPos)
                }
                isEditing = false
            }
        })
    }

    /** Live Toman label in words for an amount field. Hidden while empty/zero. */
    fun attachWithWords(editText: EditText, wordsView: TextView) {
        attach(editText)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val value = readValue(editText)
                // Empty text reads as 0, so it hides the label just like an explicit zero.
                wordsView.text = if (value > 0) PersianNumberWords.toTomanWords(value) else ""
                wordsView.visibility = if (value > 0) android.view.View.VISIBLE else android.view.View.GONE
            }
        })
    }

    /** The numeric value the field currently represents, or 0 when empty. */
    fun readValue(editText: EditText): Long =
        editText.text.toString().filter { it.isDigit() }.toLongOrNull() ?: 0L

    /** Programmatically (re)set an amount; zero or less clears the field. */
    fun setValue(editText: EditText, value: Long) {
        editText.setText(if (value > 0) formatter.format(value) else "")
    }
}
