/*
 * Screens calls without ever holding one back: every path answers with the same response that lets
 * the call through. For incoming calls with a usable number, and only when the caller-ID
 * entitlement and the screening preference are both on, it looks up caller details on a background
 * coroutine. That lookup is limited to 2.5 seconds, and placeholder details are used if it runs
 * out. The answer, the saved call state and the notification then all happen together on the main
 * thread.
 */
package ir.dordabex.customermanager

import android.telecom.Call
import android.telecom.CallScreeningService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AsaCallScreeningService : CallScreeningService() {

    /**
     * SupervisorJob keeps one failed lookup from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        // Every flag is false, so the call is not rejected, silenced or left out of the log or
        // notifications.
        val allowAll = CallScreeningService.CallResponse.Builder()
            .setDisallowCall(false)
            .setRejectCall(false)
            .setSilenceCall(false)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()

        if (!EntitlementManager.isFeatureAllowed(this, EntitlementManager.Feature.CALLER_ID)) {
            respondToCall(callDetails, allowAll)
            return
        }

        if (!CallScreeningPrefs.isEnabled(this)) {
            respondToCall(callDetails, allowAll)
            return
        }

        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
            respondToCall(callDetails, allowAll)
            return
        }

        // Never block the call; only look up the caller and show a notification.
        val raw = callDetails.handle?.schemeSpecificPart.orEmpty()
        // A missing handle becomes an empty string, and a blank normalized number skips the
        // lookup.
        val norm = PhoneNumberNormalizer.normalize(raw)
        if (norm.isBlank()) {
            respondToCall(callDetails, allowAll)
            return
        }

        scope.launch {
            val infoRaw = withTimeoutOrNull(2500) {
                withContext(Dispatchers.IO) {
                    CallerIdInfo.build(application, norm)
                }
            }
            // The fallback marks the caller unknown, with customer id 0 and the normalized number
            // as the only listed number.
            val info = infoRaw ?: CallerIdInfo.Info(
                "تماس ورودی",
                listOf(norm),
                false,
                0L,
                null
            )
            withContext(Dispatchers.Main) {
                // Here the call is only answered after the lookup finishes or times out.
                respondToCall(callDetails, allowAll)
                // A customer id of 0 is saved as null.
                IncomingCallState.save(this@AsaCallScreeningService, norm, info.customerId.takeIf { it != 0L }, info.known)
                CallerIdNotificationHelper.show(this@AsaCallScreeningService, norm, info)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
