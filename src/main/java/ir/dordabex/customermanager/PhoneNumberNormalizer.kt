/*
 * Turns a raw phone string into ASCII digits. Separators are removed, Persian and Arabic-Indic
 * digits are mapped to ASCII, and an Iranian country prefix becomes a single leading 0, so "+98
 * 912-345-6789" becomes 09123456789.
 */
package ir.dordabex.customermanager

object PhoneNumberNormalizer {
    fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var s = raw.trim()
            .replace(" ", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
            .map { ch ->
                val code = ch.code
                when (code) {
                    in 0x06F0..0x06F9 -> (code - (0x06F0 - 0x0030)).toChar()
                    in 0x0660..0x0669 -> (code - (0x0660 - 0x0030)).toChar()
                    else -> ch
                }
            }
            .joinToString("")
        if (s.startsWith("+98")) s = "0" + s.removePrefix("+98").trimStart('0')
        else if (s.startsWith("0098")) s = "0" + s.removePrefix("0098").trimStart('0')
        else if (s.startsWith("98") && s.length >= 11) s = "0" + s.removePrefix("98").trimStart('0')
        if (s.startsWith("00")) s = s.removePrefix("00")
        return s
    }
}
