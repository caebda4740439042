/*
 * Spells non-negative Long values as Persian words, with toTomanWords appending a currency word.
 * toNumberWords splits the number into three-digit groups starting from the lowest, spells each
 * group with threeDigits, tags it with its scale word, then reverses the groups so the largest
 * comes first.
 */
package ir.dordabex.customermanager

object PersianNumberWords {
    private val ones = arrayOf("صفر","یک","دو","سه","چهار","پنج","شش","هفت","هشت","نه","ده","یازده","دوازده","سیزده","چهارده","پانزده","شانزده","هفده","هجده","نوزده")
    private val tens = arrayOf("","","بیست","سی","چهل","پنجاه","شصت","هفتاد","هشتاد","نود")
    private val hundreds = arrayOf("","صد","دویست","سیصد","چهارصد","پانصد","ششصد","هفتصد","هشتصد","نهصد")
    /**
     * Seven entries cover the seven three-digit groups of Long.MAX_VALUE.
     */
    private val scales = arrayOf("", "هزار", "میلیون", "میلیارد", "تریلیون", "کوادریلیون", "کوینتیلیون")

    fun toTomanWords(value: Long): String {
        // Zero gives an empty string here, while toNumberWords spells it as the zero word.
        if (value == 0L) return ""
        if (value < 0) return "منفی ${toNumberWords(absoluteValueSafe(value))} تومان"
        return toNumberWords(value) + " تومان"
    }

    fun toNumberWords(value: Long): String {
        if (value == 0L) return ones[0]
        val parts = ArrayList<String>()
        var remaining = value
        var scale = 0
        // Negative input skips this loop and yields an empty string. Example: 1,250,000 gives
        // group 0 (skipped), 250 with the thousand word and 1 with the million word, joined
        // largest first.
        while (remaining > 0) {
            val chunk = (remaining % 1000L).toInt()
            if (chunk != 0) {
                val chunkWords = threeDigits(chunk)
                parts.add(if (scale == 0) chunkWords else "$chunkWords ${scales[scale]}")
            }
            remaining /= 1000L
            scale++
        }
        return parts.asReversed().joinToString(" و ")
    }

    private fun threeDigits(n: Int): String {
        val out = ArrayList<String>()
        val h = n / 100
        val t = n % 100
        if (h > 0) out.add(hundreds[h])
        if (t > 0) {
            // Values below 20 have their own words in ones, so teens are not split into tens and
            // units.
            if (t < 20) {
                out.add(ones[t])
            } else {
                out.add(tens[t / 10])
                val u = t % 10
                if (u != 0) out.add(ones[u])
            }
        }
        return out.joinToString(" و ")
    }

    private fun absoluteValueSafe(value: Long): Long = when {
        // Long.MIN_VALUE has no positive counterpart, so it is spelled as Long.MAX_VALUE.
        value == Long.MIN_VALUE -> Long.MAX_VALUE
        else -> kotlin.math.abs(value)
    }
}
