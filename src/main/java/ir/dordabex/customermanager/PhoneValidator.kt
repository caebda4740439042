/*
 * Accepts only 09 followed by nine digits, after trimming.
 */
package ir.dordabex.customermanager

object PhoneValidator {
    fun isValidIranMobile(phone: String): Boolean {
        val s = phone.trim()
        return s.matches(Regex("^09\\d{9}$"))
    }
}
