package ir.dordabex.customermanager

import org.json.JSONObject

/** Logs in to the workspace with a PIN. */
internal suspend fun loginWithPin(
    activity: WorkspaceLoginActivity,
    key: String,
    userId: String,
    pin: String,
): JSONObject =
    WorkspaceApi.login(activity, key, userId, pin)
