package ir.dordabex.customermanager

import android.content.Context

/** Asks WorkspaceLoginActivity.decide how the signed-in account is applied locally. */
internal suspend fun decideLogin(
    activity: WorkspaceLoginActivity,
    ctx: WorkspaceLoginActivity,
    token: String,
    userId: String?,
    name: String,
    role: String,
    isOwner: Boolean,
    workspaceId: String?,
): AccountContext.Decision = activity.decide(
    ctx as Context, token, userId.orEmpty(), name,
    role, isOwner, workspaceId.orEmpty(),
)
