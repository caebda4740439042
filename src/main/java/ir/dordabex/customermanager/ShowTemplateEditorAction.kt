/*
 * Saves the edited reminder SMS template, refreshes the preview and confirms with a short toast.
 * It always returns true.
 */
package ir.dordabex.customermanager

import com.google.android.material.textfield.TextInputEditText
import android.widget.Toast

internal class ShowTemplateEditorAction(
    private val edit: TextInputEditText,
    private val activity: SettingsActivity
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // A null or blank entry, after trimming, falls back to a built-in default template with
        // brace-delimited placeholders, so the stored template is never empty.
        val text = (edit.text?.toString()?.trim() ?: "")
        ReminderPrefs.setTemplate(
            activity,
            if (text.isEmpty()) {
                "سلام {نام} عزیز، وقت بخیر. حدود {ماه} ماه از {خدمت} خودروی {خودرو} شما در {تعمیرگاه} گذشته است. برای حفظ عملکرد مناسب خودرو، پیشنهاد می‌کنیم زمان سرویس یا بازدید دوره‌ای آن را بررسی کرده و در صورت نیاز با ما تماس بگیرید. {تعمیرگاه}"
            } else text
        )
        activity.updateTemplatePreview()
        Toast.makeText(activity, "متن پیامک ذخیره شد", Toast.LENGTH_SHORT).show()
        return true
    }
}
