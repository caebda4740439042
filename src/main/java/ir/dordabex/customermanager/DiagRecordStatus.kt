/*
 * Defines four record states, each carrying the text shown for it in the list.
 */
package ir.dordabex.customermanager

enum class DiagRecordStatus(val label: String) {
        UNVERIFIED("تأیید نشده"),
        PENDING("در انتظار بررسی"),
        VERIFIED("تأیید شده"),
        REJECTED("رد شده")
    }
