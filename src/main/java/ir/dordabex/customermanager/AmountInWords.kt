package ir.dordabex.customermanager

/**
 * مبلغ به حروف فارسی، زیر مبلغ‌های گزارش (مثلاً «یک میلیون و دویست هزار تومان»).
 * The words come from [PersianNumberWords]; zero gives an empty string, so nothing shows under
 * an empty total.
 */
object AmountInWords {
    fun toPersianWords(amount: Long): String = PersianNumberWords.toTomanWords(amount)
}
