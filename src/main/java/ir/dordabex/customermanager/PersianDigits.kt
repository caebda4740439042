package ir.dordabex.customermanager

/** تبدیل ارقام لاتین به فارسی */
object PersianDigits {
    /**
     * Adding 0x06C0 maps '0'..'9' onto U+06F0..U+06F9; a minus sign is kept.
     */
    fun of(n: Int): String =
        n.toString().map { c -> if (c in '0'..'9') (c.code + (0x06F0 - 0x0030)).toChar() else c }.joinToString("")
}
