/*
 * Joins four plate parts into one space-separated string, splits that string back into parts, and
 * formats it for display with Persian digits; parse accepts only exactly four tokens.
 */
package ir.dordabex.customermanager

/**
 * فرمت پلاک ایران: [دو رقم] [حرف] [سه رقم] [شهرستان]
 */
object PlateHelper {

    fun build(twoDigit: String, letter: String, threeDigit: String, cityCode: String): String {
        // A letter alone doesn't make a plate: blank digit and city fields give "".
        if (twoDigit.isBlank() && threeDigit.isBlank() && cityCode.isBlank()) return ""
        return "$twoDigit $letter $threeDigit $cityCode".trim()
    }

    fun parse(plate: String): PlateParts {
        // Dropping empty tokens means doubled spaces are skipped, e.g. "12  345 67" gives three
        // tokens.
        val parts = plate.trim().split(" ").filter { it.isNotEmpty() }
        // Any other count, such as those three tokens, yields all-empty parts.
        return if (parts.size == 4) {
            PlateParts(parts[0], parts[1], parts[2], parts[3])
        } else {
            PlateParts("", "", "", "")
        }
    }

    fun displayWithIran(plate: String): String {
        if (plate.isBlank()) return "\u0628\u062f\u0648\u0646 \u067e\u0644\u0627\u06a9"
        val parts = parse(plate)
        return if (parts.twoDigit.isNotEmpty()) {
            "${PersianDateUtils.toPersianDigits(parts.twoDigit)} ${parts.letter} ${PersianDateUtils.toPersianDigits(parts.threeDigit)} \u0627\u06cc\u0631\u0627\u0646 ${PersianDateUtils.toPersianDigits(parts.cityCode)}"
        } else {
            // Strings that don't parse are shown as stored.
            plate
        }
    }

    data class PlateParts(
        val twoDigit: String,
        val letter: String,
        val threeDigit: String,
        val cityCode: String
    )
}
