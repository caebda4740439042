package ir.dordabex.customermanager

/**
 * قواعد جابه‌جایی خودکار فوکوس بین فیلدهای پلاک هنگام تایپ.
 * بدون وابستگی به اندروید تا قابل تست واحد باشد.
 */
object PlateFocusRules {

    enum class Field { TWO_DIGIT, THREE_DIGIT, CITY }

    enum class Move { NONE, OPEN_LETTER_LIST, FOCUS_THREE_DIGIT, FOCUS_CITY, CLOSE_KEYBOARD }

    /**
     * کاربر در یکی از فیلدهای شمارهٔ پلاک تایپ کرده.
     *
     * @param length طول متنِ تازهٔ همان فیلد
     * @param userTyping فقط وقتی true که تغییر واقعاً از طرف کاربر باشد.
     */
    fun afterText(field: Field, length: Int, userTyping: Boolean): Move {
        // Changes made from code never move focus.
        if (!userTyping) return Move.NONE
        return when (field) {
            // Only the exact full length of each field (2, 3, 2) triggers a move, so shorter or
            // longer text never does.
            Field.TWO_DIGIT -> if (length == 2) Move.OPEN_LETTER_LIST else Move.NONE
            Field.THREE_DIGIT -> if (length == 3) Move.FOCUS_CITY else Move.NONE
            Field.CITY -> if (length == 2) Move.CLOSE_KEYBOARD else Move.NONE
        }
    }

    /** اگر کاربر حرف را از لیست انتخاب کرده باشد، فوکوس به فیلد سه‌رقمی می‌رود. */
    fun afterLetter(userOpenedList: Boolean): Move =
        if (userOpenedList) Move.FOCUS_THREE_DIGIT else Move.NONE
}
