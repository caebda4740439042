package ir.dordabex.customermanager

import org.json.JSONObject

/** یک جفت کلید/مقدار را به تکهٔ JSON با کامای آغازین تبدیل می‌کند؛ اعداد بدون نقل‌قول می‌آیند. */
internal object JsonFieldFormatter : (Pair<String, Any?>) -> CharSequence {
    override fun invoke(p: Pair<String, Any?>): CharSequence {
        val k = p.first
        val v = p.second
        // A null value is written as the quoted text "null".
        return if (v is Number) """,""" + JSONObject.quote(k) + ":" + v
        else """,""" + JSONObject.quote(k) + ":" + JSONObject.quote(v.toString())
    }
}
