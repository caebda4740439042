/*
 * Formats epoch milliseconds as a date string through PersianDateUtils.
 */
package ir.dordabex.customermanager

object CustomerDetailActivityFormatDateLambda : (Long) -> String {
    override fun invoke(millis: Long) = PersianDateUtils.format(millis)
}
