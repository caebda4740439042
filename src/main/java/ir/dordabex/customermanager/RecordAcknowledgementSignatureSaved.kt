/*
 * Passes an acknowledgement's signature bitmap to WarningSignatures.save and returns its result.
 */
package ir.dordabex.customermanager

import android.graphics.Bitmap

fun recordAcknowledgementSignatureSaved(activity: RepairCenterActivity, ackId: Long, signature: Bitmap): Boolean {
    return WarningSignatures.save(activity, ackId, signature)
}
