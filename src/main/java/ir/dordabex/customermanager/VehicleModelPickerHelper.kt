/*
 * Shows a searchable list of vehicle models and lets the user add a model that is missing from it.
 * The list's neutral button opens a text-entry dialog. A confirmed name is stored through
 * VehicleOptionsPrefs and then passed to the same onSelected callback that a picked item goes to.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * انتخابگر جست‌وجوپذیر مدل خودرو.
 */
object VehicleModelPickerHelper {

    /**
     * onSelected receives either an item from items or a newly typed name, so callers handle both
     * the same way.
     */
    fun show(
        context: Context,
        items: List<String>,
        searchHint: String = "مثلا: 206 یا تیگو",
        title: String = "انتخاب مدل خودرو",
        onSelected: (String) -> Unit
    ) {
        SearchableSelectHelper.show(
            context,
            title,
            items,
            searchHint,
            "افزودن خودرو",
            onNeutralClick = {
                showAddModelDialog(context, onAdded = onSelected)
            },
            onSelected
        )
    }

    private fun showAddModelDialog(context: Context, onAdded: (String) -> Unit) {
        val density = context.resources.displayMetrics.density
        val wrap = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is 4 dp scaled by the screen density. For example, at density 2.75 this
            // gives 11 px after toInt truncation.
            setPadding((4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt())
        }
        wrap.addView(TextView(context).apply {
            text = "نام خودرو را وارد کنید"
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.asa_text_secondary))
            gravity = Gravity.END
            setPadding(0, 0, 0, (8 * density).toInt())
        })
        val input = EditText(context).apply {
            hint = "مثلا: فونیکس تیگو ۸ پرو مکس"
            textSize = 14f
            gravity = Gravity.END
            maxLines = 1
            isSingleLine = true
            // Rebuilds the typeface from the field's current one with NORMAL style, so the entered
            // text is neither bold nor italic.
            typeface = Typeface.create(typeface, Typeface.NORMAL)
        }
        wrap.addView(input, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // onConfirmed hands GlassDialog a Boolean. It is false for a blank or whitespace-only
        // name, after a toast is shown. It is true once the name is saved and delivered.
        GlassDialog.showCustom(
            context, "افزودن خودرو", wrap,
            confirmText = "افزودن",
            cancelText = "انصراف",
            onConfirmed = {
                val name = input.text?.toString()?.trim() ?: ""
                if (name.isBlank()) {
                    Toast.makeText(context, "نام خودرو را وارد کنید", Toast.LENGTH_SHORT).show()
                    false
                } else {
                    // The name is saved before the callback runs, so the new model is already
                    // stored when onAdded fires.
                    VehicleOptionsPrefs.addCustomModel(context, name)
                    onAdded(name)
                    true
                }
            }
        )
    }
}
