/*
 * Builds a vertical form with one shared odometer field, then for each service a bold title, a
 * months field, a km-interval field and a hidden preview line, and hands it to
 * GlassDialog.showCustom. Each row is prefilled from an existing reminder matched by normalized
 * name, or else from remembered per-service defaults. One TextWatcher on the odometer and every km
 * field reruns refreshPreviews over all rows. On confirm, every row goes through
 * ReminderSpecs.parseRow with the same odometer and timestamp; only if no row errors and at least
 * one spec results are the values remembered and onConfirm called.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

/**
 * "یادآوری هر خدمت" — configure time + mileage reminders PER service in one
 * dialog. One row per service; each row has its own "after N months" and
 * "after N more km" from the current odometer (plus an auto "next service"
 * km preview). The odometer is asked only once.
 *
 * Preview helper: [refreshPreviews]. Dialog builder: [show].
 */
object PerServiceReminderDialog {

    /**
     * Keeps each service name tied to its own inputs and preview, so refreshPreviews and the
     * confirm handler can read every row after the layout is built.
     */
    private class Row(
        val name: String,
        val months: EditText,
        val km: EditText,
        val preview: TextView
    )

    /**
     * Show the dialog. [services] is the ordered list of service names;
     * [baseKmInitial] the current odometer; [existing] the reminders already
     * set (prefills each row). [onConfirm] receives the resolved odometer and
     * the parsed per-service specs.
     */
    fun show(
        activity: AppCompatActivity,
        services: List<String>,
        baseKmInitial: Long,
        existing: List<ReminderSpecs.Spec>,
        onConfirm: (odometer: Long, specs: List<ReminderSpecs.Spec>) -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        /**
         * Converts dp to pixels by truncation, e.g. 10 dp at density 2.75 gives 27 px.
         */
        fun dp(v: Int) = (v * density).toInt()
        val ctx = activity as Context
        val secondaryColor = ContextCompat.getColor(ctx, R.color.asa_text_secondary)
        val colorPrimary = ContextCompat.getColor(ctx, R.color.asa_text_primary)
        val accentColor = ContextCompat.getColor(ctx, R.color.asa_accent)
        /**
         * US grouping makes the preview read like "170,000" whatever the device locale.
         */
        val nf = NumberFormat.getNumberInstance(Locale.US)

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(ctx).apply {
            text = "برای هر خدمت، فاصله سرویس بعدی‌اش را جدا بنویسید. اگر برای خدمتی هر دو خالی بماند، آن خدمت یادآوری ندارد."
            textSize = 12f; setTextColor(secondaryColor)
            setPadding(0, 0, 0, dp(10))
        })
        // Odometer, once, for km-based rows.
        val baseLabel = TextView(ctx).apply {
            text = "کیلومتر فعلی خودرو:"; textSize = 12f; setTextColor(secondaryColor)
        }
        root.addView(baseLabel)
        val baseInput = EditText(ctx).apply {
            hint = "مثلاً ۱۱۰۰۰۰"; textSize = 14f; inputType = InputType.TYPE_CLASS_NUMBER
        }
        ThousandSeparatorWatcher.attach(baseInput)
        /**
         * A zero or negative odometer leaves the field empty so its hint shows.
         */
        if (baseKmInitial > 0) ThousandSeparatorWatcher.setValue(baseInput, baseKmInitial)
        root.addView(baseInput)

        // One row per service.
        val rows = ArrayList<Row>(services.size)
        services.forEach { name ->
            root.addView(TextView(ctx).apply {
                text = name; textSize = 14f; setTextColor(colorPrimary)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(14), 0, dp(2))
            })
            val months = EditText(ctx).apply {
                hint = "بعد از چند ماه؟ (مثلاً ۶)"; textSize = 14f; inputType = InputType.TYPE_CLASS_NUMBER
            }
            val km = EditText(ctx).apply {
                hint = "چند کیلومتر دیگر؟ (مثلاً ۶۰۰۰۰)"; textSize = 14f; inputType = InputType.TYPE_CLASS_NUMBER
            }
            // Only km gets thousand separators; months is read as plain text on confirm.
            ThousandSeparatorWatcher.attach(km)
            val preview = TextView(ctx).apply {
                textSize = 12f; setTextColor(accentColor); visibility = View.GONE
            }
            // Prefer the reminder already set; else the user's last-used values.
            val spec = existing.firstOrNull {
                // Both names are normalized before comparing, and the first matching reminder
                // wins.
                WarningLogic.normalizeName(it.serviceName) == WarningLogic.normalizeName(name)
            }
            if (spec != null) {
                if (spec.months > 0) months.setText(spec.months.toString())
                // Stored reminders hold an absolute due mileage, but the field takes a distance,
                // so it is converted back: due 170000 with odometer 110000 shows 60000. If either
                // value is zero or the due mileage is not beyond the odometer, km stays empty.
                val delta = if (spec.dueMileageKm > 0 && baseKmInitial > 0) {
                    spec.dueMileageKm - baseKmInitial
                } else 0L
                if (delta > 0) ThousandSeparatorWatcher.setValue(km, delta)
            } else {
                // With no existing reminder, last-used months and interval for this name are used;
                // a null result leaves both fields empty.
                ReminderDefaultsPrefs.get(ctx, name)?.let { d ->
                    if (d.months > 0) months.setText(d.months.toString())
                    if (d.intervalKm > 0) ThousandSeparatorWatcher.setValue(km, d.intervalKm)
                }
            }
            root.addView(months)
            root.addView(km)
            root.addView(preview)
            rows.add(Row(name, months, km, preview))
        }

        // Live next-service preview per row as values change.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                refreshPreviews(baseInput, rows, nf)
            }
        }
        /**
         * Months fields get no watcher because the preview depends only on the odometer and km
         * values.
         */
        baseInput.addTextChangedListener(watcher)
        rows.forEach { it.km.addTextChangedListener(watcher) }
        /**
         * Run once now so prefilled rows show their previews before any edit.
         */
        refreshPreviews(baseInput, rows, nf)

        GlassDialog.showCustom(
            ctx,
            "یادآوری هر خدمت",
            root,
            "ثبت یادآوری‌ها",
            "فعلاً نگذار"
        ) {
            val baseKm = ThousandSeparatorWatcher.readValue(baseInput)
            // One timestamp is shared by every spec from this confirmation.
            val ts = System.currentTimeMillis()
            val specs = ArrayList<ReminderSpecs.Spec>()
            val remembered = ArrayList<Triple<String, Int, Long>>()
            for (row in rows) {
                // Empty or unparsable month text becomes 0.
                val m = AiFleetStats.normalize(row.months.text.toString()).toIntOrNull() ?: 0
                val d = ThousandSeparatorWatcher.readValue(row.km)
                when (val parsed = ReminderSpecs.parseRow(row.name, m, d, baseKm, ts)) {
                    is ReminderSpecs.Parsed.Ok -> {
                        specs.add(parsed.spec)
                        remembered.add(Triple(row.name, m, d))
                    }
                    // A skipped row adds neither a spec nor remembered defaults.
                    ReminderSpecs.Parsed.Skip -> Unit
                    is ReminderSpecs.Parsed.Error -> {
                        // Any row's error is shown on the odometer field, and the loop stops at
                        // the first one, before anything is remembered or confirmed.
                        baseInput.error = parsed.message
                        return@showCustom false
                    }
                }
            }
            // Rows that were all skipped give no specs, so the handler returns false without
            // calling onConfirm.
            if (specs.isEmpty()) {
                Toast.makeText(
                    activity, "برای دست‌کم یک خدمت، ماه یا کیلومتر را بنویسید", Toast.LENGTH_LONG
                ).show()
                return@showCustom false
            }
            // Stores the entered interval km, not the resolved due mileage, so the next dialog can
            // prefill it as a distance.
            remembered.forEach { (n, m, d) ->
                ReminderDefaultsPrefs.remember(activity, n, m, d)
            }
            onConfirm(baseKm, specs)
            true
        }
    }

    /**
     * Show, per row, the resolved next-service odometer (odometer + interval
     * km) — or a hint when km was entered without an odometer.
     */
    private fun refreshPreviews(baseInput: EditText, rows: List<Row>, nf: NumberFormat) {
        val base = ThousandSeparatorWatcher.readValue(baseInput)
        rows.forEach { row ->
            val d = ThousandSeparatorWatcher.readValue(row.km)
            when {
                // Odometer 110000 plus interval 60000 previews "170,000".
                d > 0 && base > 0 -> {
                    row.preview.text = "سرویس بعدی: ${nf.format(base + d)} کیلومتر"
                    row.preview.visibility = View.VISIBLE
                }
                // A km interval without an odometer cannot be resolved, so a prompt for the
                // odometer is shown instead.
                d > 0 -> {
                    row.preview.text = "برای محاسبه، کیلومتر فعلی خودرو را وارد کنید"
                    row.preview.visibility = View.VISIBLE
                }
                else -> row.preview.visibility = View.GONE
            }
        }
    }
}
