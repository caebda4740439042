/*
 * Enumerates where a part comes from, each constant carrying its display label.
 */
package ir.dordabex.customermanager

/** منبع تأمین قطعه. */
enum class PartSource(val label: String) {
    WAREHOUSE("انبار"),
    STORE("فروشگاه"),
    CUSTOMER("مشتری"),
    OTHER("سایر"),
}
