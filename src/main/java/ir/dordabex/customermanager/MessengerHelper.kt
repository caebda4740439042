package ir.dordabex.customermanager

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * ارسال پیام و اطلاعات مشتری از طریق برنامه‌های دیگر.
 */
object MessengerHelper {

    /** شماره را به قالب بین‌المللی `98…` (فقط ارقام) می‌برد. */
    private fun toInternational(phone: String): String {
        // Keeps digits only. For example, "0912 345 6789" becomes "989123456789". Numbers with any
        // other prefix are returned unchanged.
        var p = phone.filter { it.isDigit() }
        when {
            // "0098912…" becomes "98912…". This case must stay before the "0" case, because it
            // also starts with "0".
            p.startsWith("0098") -> p = p.removePrefix("00")
            p.startsWith("98") -> {}
            p.startsWith("0") -> p = "98" + p.removePrefix("0")
        }
        return p
    }

    fun sendWhatsApp(context: Context, phone: String, message: String) {
        val intl = toInternational(phone)
        try {
            // خروج به برنامهٔ دیگر؛ بازگشت مورد انتظار به قفل برنامه اعلام می‌شود.
            val uri = Uri.parse("https://wa.me/$intl?text=${Uri.encode(message)}")
            // Called before startActivity, so the lock is told before this screen is left.
            AppLock.expectReturn()
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "واتساپ روی این گوشی نصب نیست", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * اشتراک‌گذاری اطلاعات مشتری + خودروهایش از طریق انتخابگر اشتراک‌گذاری سیستم.
     * کاربر مقصد را خودش انتخاب می‌کند.
     */
    fun shareCustomerInfo(
        context: Context,
        customer: Customer,
        vehicles: List<Vehicle>,
    ) {
        val sb = StringBuilder()
        sb.append("مشتری: ${customer.name}\n")
        sb.append("شماره تماس: ${customer.phone}\n")
        if (vehicles.isNotEmpty()) {
            sb.append("خودروها:\n")
            vehicles.forEach { v ->
                sb.append("- ${VehicleLabels.of(v.model)}")
                // The plate part is left out when the plate is empty.
                if (v.plateNumber.isNotEmpty()) sb.append(" - پلاک ${PlateHelper.displayWithIran(v.plateNumber)}")
                sb.append("\n")
            }
        }
        sb.append("\nکارگاه نمونه")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, sb.toString())
        }
        AppLock.expectReturn()
        context.startActivity(Intent.createChooser(intent, "اشتراک‌گذاری اطلاعات مشتری"))
    }
}
