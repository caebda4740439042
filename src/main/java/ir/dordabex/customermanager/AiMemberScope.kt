package ir.dordabex.customermanager

import android.content.Context

/**
 * Scopes AI data per member on a shared GROUP workspace. Other plans get
 * null, leaving their keys unscoped.
 */
object AiMemberScope {

    /**
     * The key suffix for the current member on a GROUP workspace, or null
     * for other plans and when no member id is known yet.
     */
    fun suffix(context: Context): String? {
        if (LicenseChecker.getCachedPlanCode(context) != "GROUP") return null
        val mid = WorkspacePrefs.memberId(context) ?: return null
        // Sanitise: keep only letters, digits and '-', at most 64 chars.
        val safe = mid.filter { it.isLetterOrDigit() || it == '-' }.take(64)
        return "" + safe
    }
}
