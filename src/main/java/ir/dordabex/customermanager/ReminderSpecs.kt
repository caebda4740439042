package ir.dordabex.customermanager

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * یادآوری‌های تفکیکیِ هر خدمت: ساختن از ردیف دیالوگ، انتخاب یادآوری اصلی، و ذخیره در
 * `intakes.remindersData` به صورت آرایهٔ JSON.
 */
object ReminderSpecs {

    /** یک یادآوری برای یک خدمت؛ dueDate و dueMileageKm مطلق‌اند و ۰ یعنی ندارد. */
    data class Spec(
        val serviceName: String,
        val mode: String,
        val months: Int,
        val dueDate: Long,
        val dueMileageKm: Long
    )

    /** نتیجهٔ خواندن یک ردیف دیالوگ. */
    sealed class Parsed {
        data class Ok(val spec: Spec) : Parsed()
        /** هر دو خانه خالی: این خدمت یادآوری ندارد. */
        object Skip : Parsed()
        data class Error(val message: String) : Parsed()
    }

    /**
     * ردیف [name] با [months] ماه و [deltaKm] کیلومتر دیگر از کیلومتر فعلی [baseKm]، در زمان [now].
     * کیلومتر بدون کیلومتر فعلی خطاست. ماه از [now] به تقویم افزوده می‌شود (روز در ماه کوتاه‌تر
     * به آخر ماه می‌افتد).
     */
    fun parseRow(name: String, months: Int, deltaKm: Long, baseKm: Long, now: Long): Parsed {
        val m = months.coerceAtLeast(0)
        val d = deltaKm.coerceAtLeast(0L)
        if (m == 0 && d == 0L) return Parsed.Skip
        if (d > 0 && baseKm <= 0) {
            return Parsed.Error("برای یادآوری کیلومتری «$name»، کیلومتر فعلی خودرو را وارد کنید")
        }
        val mode = when {
            m > 0 && d > 0 -> "DATE_AND_MILEAGE"
            m > 0 -> "DATE"
            else -> "MILEAGE"
        }
        val dueDate = if (m > 0) {
            Calendar.getInstance().apply { timeInMillis = now; add(Calendar.MONTH, m) }.timeInMillis
        } else 0L
        return Parsed.Ok(Spec(name, mode, m, dueDate, if (d > 0) baseKm + d else 0L))
    }

    /**
     * هنوز در انتظار: تاریخ سررسید نرسیده (now یا بعد)، یا کیلومتر فعلی هنوز به کیلومتر سررسید
     * نرسیده. هدفِ ۰ حساب نمی‌شود.
     */
    fun isPending(spec: Spec, now: Long, currentKm: Long): Boolean =
        (spec.dueDate > 0 && spec.dueDate >= now) ||
            (spec.dueMileageKm > 0 && currentKm < spec.dueMileageKm)

    /**
     * یادآوری اصلی (ستون‌های تکی سابقه/پذیرش را پر می‌کند): آن‌که تاریخش زودتر است؛
     * اگر هیچ‌کدام تاریخ ندارد، اولی. فهرست خالی null.
     */
    fun pickPrimary(specs: List<Spec>): Spec? =
        specs.filter { it.dueDate > 0 }.minByOrNull { it.dueDate } ?: specs.firstOrNull()

    /** یادآوری اصلی و بقیه (به همان ترتیب). */
    fun split(specs: List<Spec>): Pair<Spec?, List<Spec>> {
        val primary = pickPrimary(specs) ?: return null to emptyList()
        val index = specs.indexOf(primary)
        return primary to specs.filterIndexed { i, _ -> i != index }
    }

    /** نام خدمات برای ستون reminderServiceType، با «، ». */
    fun summaryNames(specs: List<Spec>): String = specs.joinToString("، ") { it.serviceName }

    fun encode(specs: List<Spec>): String {
        if (specs.isEmpty()) return ""
        val arr = JSONArray()
        specs.forEach { s ->
            arr.put(JSONObject().apply {
                put("serviceName", s.serviceName)
                put("mode", s.mode)
                put("months", s.months)
                put("dueDate", s.dueDate)
                put("dueMileageKm", s.dueMileageKm)
            })
        }
        return arr.toString()
    }

    /** متن خالی یا خراب فهرست خالی می‌دهد؛ ردیف بی‌نام کنار گذاشته می‌شود. */
    fun decode(data: String): List<Spec> {
        if (data.isBlank()) return emptyList()
        val arr = runCatching { JSONArray(data) }.getOrNull() ?: return emptyList()
        val out = ArrayList<Spec>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("serviceName", "")
            if (name.isBlank()) continue
            out.add(
                Spec(
                    serviceName = name,
                    mode = o.optString("mode", "NONE"),
                    months = o.optInt("months", 0),
                    dueDate = o.optLong("dueDate", 0L),
                    dueMileageKm = o.optLong("dueMileageKm", 0L)
                )
            )
        }
        return out
    }
}
