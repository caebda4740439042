package ir.dordabex.customermanager

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * رسید لایسنس فعلی: نسخهٔ ذخیره‌شده در ReceiptStore فوراً نمایش داده می‌شود و سپس از سرور
 * تازه می‌شود.
 */
class ReceiptActivity : AppCompatActivity() {

    private lateinit var body: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        title = "رسید خرید"

        val pad = (20 * resources.displayMetrics.density).toInt()
        body = TextView(this).apply {
            textSize = 14f
            setLineSpacing(0f, 1.4f)
            setTextColor(ContextCompat.getColor(this@ReceiptActivity, R.color.asa_text_primary))
            setTextIsSelectable(true)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ContextCompat.getColor(this@ReceiptActivity, R.color.asa_bg))
            addView(ScrollView(this@ReceiptActivity).apply { addView(body) })
        }
        setContentView(root)
        TopBar.install(this, "رسید خرید", true)

        val key = LicenseChecker.getLicenseKey(this).orEmpty()
        if (key.isBlank()) {
            body.text = "کلید لایسنسی روی این گوشی ثبت نشده است."
            return
        }
        val cached = ReceiptStore.load(this, key)
        if (cached != null) show(cached) else body.text = "در حال دریافت رسید…"
        lifecycleScope.launch {
            val fresh = withContext(Dispatchers.IO) { ReceiptStore.fetch(this@ReceiptActivity, key) }
            // Without a fresh copy the cached receipt stays on screen.
            if (fresh != null) show(fresh)
            else if (cached == null) body.text = "دریافت رسید ممکن نشد؛ اتصال اینترنت را بررسی کنید."
        }
    }

    private fun show(r: JSONObject) {
        fun field(name: String) = r.optString(name, "").takeUnless { it.isBlank() || it == "null" }
        val amount = r.optLong("amount_toman", 0L).takeIf { it > 0L }?.let {
            PersianDateUtils.toPersianDigits(NumberFormat.getNumberInstance(Locale.US).format(it))
                .replace(',', '٬') + " تومان"
        }
        val term = when (field("term_type")) {
            "ANNUAL" -> "سالانه"
            "PERPETUAL" -> "دائمی"
            else -> field("term_type")
        }
        // Only the fields the server sent are listed.
        body.text = listOfNotNull(
            field("tenant_name")?.let { "تعمیرگاه: $it" },
            field("plan_name")?.let { "پلن: $it" },
            term?.let { "نوع اشتراک: $it" },
            field("license_key")?.let { "کلید لایسنس: $it" },
            field("order_id")?.let { "شماره سفارش: $it" },
            amount?.let { "مبلغ پرداختی: $it" },
            field("paid_at")?.let { "تاریخ پرداخت: ${it.take(10)}" },
            field("expires_at")?.let { "اعتبار تا: ${it.take(10)}" },
        ).joinToString("\n").ifBlank { "رسیدی برای این لایسنس ثبت نشده است." }
    }
}
