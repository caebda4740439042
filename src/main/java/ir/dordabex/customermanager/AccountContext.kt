package ir.dordabex.customermanager

/**
 * Pure account, role and workspace rules. No Android dependency and no IO; callers gather the
 * facts and act on the verdict these functions return.
 */
object AccountContext {

    /**
     * This is a data-role marker. roleReset ignores it, and dataRoleAfterPull replaces it with the
     * server's role.
     */
    const val DATA_ROLE_PENDING = "PENDING"

    // ─── State machine ────────────────────────────────────────────────────────────────────────

    enum class State { NO_LICENSE, SINGLE_USER, GROUP_LOGGED_OUT, GROUP_LOGGED_IN }

    /** Derives the current app state from the given facts. */
    fun state(hasLicenseKey: Boolean, isGroupPlan: Boolean, hasSession: Boolean): State = when {
        // The license is checked before the plan, and the session only matters on a group plan, so
        // a session without a license is still NO_LICENSE.
        !hasLicenseKey -> State.NO_LICENSE
        !isGroupPlan -> State.SINGLE_USER
        hasSession -> State.GROUP_LOGGED_IN
        else -> State.GROUP_LOGGED_OUT
    }

    /**
     * "Limited / read-only" mode. On a group plan the app is limited unless sync is on AND the
     * role is FULL; on a single-user plan only when sync is on with a non-FULL role.
     */
    fun isLimited(isGroupPlan: Boolean, syncEnabled: Boolean, role: String): Boolean = when {
        // On a group plan with sync off the app is limited for every role. On a single-user plan
        // with sync off it is never limited.
        isGroupPlan -> !syncEnabled || role != "FULL"
        else -> syncEnabled && role != "FULL"
    }

    // ─── Login handover decision ──────────────────────────────────────────────────────────────

    /**
     * The facts of one login attempt, gathered by the caller. The names next to the ids let a
     * queue written under a "name:" id still be matched to its member.
     *
     * [storedWorkspaceId] is the workspace id remembered from the previous login and
     * [newWorkspaceId] the one this login carried; either may be null.
     */
    data class LoginFacts(
        val newMemberId: String,
        val newMemberName: String,
        val newRole: String,
        val isOwner: Boolean,
        val lastMemberId: String?,
        val lastMemberName: String,
        val lastRole: String,
        val outboxOwner: String?,
        val outboxOwnerName: String,
        val pendingCount: Int,
        val joinedBefore: Boolean,
        val localHasData: Boolean,
        val serverHasData: Boolean,
        val storedWorkspaceId: String? = null,
        val newWorkspaceId: String? = null,
    )

    sealed class Decision {
        /**
         * [resetFromZero] → local data should be wiped before the next pull.
         * [askFreshOrMerge] → the user should be asked whether to take the server copy or merge.
         */
        data class Proceed(val resetFromZero: Boolean, val askFreshOrMerge: Boolean) : Decision()

        /** Pending rows of another identity — the login must not clear them. */
        data class BlockPending(
            val ownerName: String,
            val count: Int,
            /** Whether this login may discard the pending rows. */
            val canDiscard: Boolean,
        ) : Decision()
    }

    /**
     * Order matters here: the workspace test runs before any member test, so a changed workspace
     * wins even when the ids match. Then pending rows of someone else block, then a first join
     * skips the wipe, and only then are role changes weighed.
     */
    fun decideLogin(f: LoginFacts): Decision {
        // Workspace changed → another account, whatever the member facts say.
        if (workspaceChanged(f.storedWorkspaceId, f.newWorkspaceId)) {
            // On a workspace change any pending rows block the login with discard allowed,
            // whatever the new role is.
            return if (f.pendingCount > 0) {
                val name = f.outboxOwnerName.ifBlank { f.lastMemberName }
                Decision.BlockPending(name, f.pendingCount, canDiscard = true)
            } else {
                Decision.Proceed(resetFromZero = true, askFreshOrMerge = false)
            }
        }

        // The owner of the queued data: the recorded outbox owner, else whoever logged in last.
        val queueOwner = f.outboxOwner ?: f.lastMemberId
        // This name is both shown to the user and needed by isSameMember to accept a "name:" owner
        // id; a blank name there never matches.
        val queueOwnerName = f.outboxOwnerName.ifBlank { f.lastMemberName }

        // Pending rows of the same member never block. With no outbox owner and no last member id,
        // the owner is null, nothing matches, and any pending row blocks.
        if (f.pendingCount > 0 && !isSameMember(f, queueOwner, queueOwnerName)) {
            // Discard is offered only to a FULL login.
            return Decision.BlockPending(
                ownerName = queueOwnerName,
                count = f.pendingCount,
                canDiscard = f.newRole == "FULL",
            )
        }

        // Never joined before: no wipe; ask only when a FULL login has data on both sides.
        if (!f.joinedBefore) {
            // Even a different member is not wiped on a first join; the question is asked only
            // when a FULL login has data both locally and on the server.
            return Decision.Proceed(
                resetFromZero = false,
                askFreshOrMerge = f.newRole == "FULL" &&
                    f.localHasData && f.serverHasData,
            )
        }

        // Another member, or the same member whose role moved from FULL down or up to FULL,
        // starts from zero; the same member with an unchanged grade keeps the local data.
        val sameMember = isSameMember(f, f.lastMemberId, f.lastMemberName)
        // Only a move from exactly "FULL" counts. A blank last role is neither a demotion nor a
        // promotion, so the same member keeps the local data.
        val demoted = sameMember &&
            f.lastRole == "FULL" && f.newRole != "FULL"
        val promoted = sameMember && isPromotion(f.lastRole, f.newRole)

        // Example: the same member going "FULL" to a staff role gives demoted, so reset; a
        // different member always resets, whatever the roles.
        return Decision.Proceed(resetFromZero = !sameMember || demoted || promoted, askFreshOrMerge = false)
    }

    /** A move from a known, non-FULL role to FULL. A blank last role is never a promotion. */
    fun isPromotion(lastRole: String, newRole: String): Boolean =
        lastRole.isNotBlank() && lastRole != "FULL" &&
            newRole == "FULL"

    /** The role that describes the local data: [stored] when set, else [lastLoginRole]. */
    fun effectiveDataRole(stored: String, lastLoginRole: String): String =
        stored.ifBlank { lastLoginRole }

    /**
     * The data role to store after a pull, or null when nothing should be written.
     *
     *  - [serverRole] null, blank or "null" → null;
     *  - [resetPending] → null;
     *  - a wipe happened ([startedFromZero]) or [stored] is [DATA_ROLE_PENDING] → the server's role;
     *  - otherwise → null.
     */
    fun dataRoleAfterPull(
        stored: String,
        startedFromZero: Boolean,
        resetPending: Boolean,
        serverRole: String?,
    ): String? {
        // The literal string "null" is treated like a missing role. A missing role returns null
        // before resetPending is even looked at.
        val confirmed = serverRole?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        if (resetPending) return null
        return when {
            // After a wipe, the local data was pulled under the server's role, so that role now
            // describes it.
            startedFromZero -> confirmed
            stored == DATA_ROLE_PENDING -> confirmed
            else -> null
        }
    }

    /**
     * Compares the current role with the role of the local data ([dataRole]). Blank sides and a
     * [DATA_ROLE_PENDING] data role give NONE.
     */
    fun roleReset(currentRole: String, dataRole: String): RoleReset = when {
        // Blank and pending roles are tested first, so a pending data role never reports a
        // promotion or demotion.
        currentRole.isBlank() || dataRole.isBlank() || dataRole == DATA_ROLE_PENDING ->
            RoleReset.NONE
        currentRole == "FULL" && dataRole != "FULL" ->
            RoleReset.PROMOTION
        currentRole != "FULL" && dataRole == "FULL" ->
            RoleReset.DEMOTION
        else -> RoleReset.NONE
    }

    enum class RoleReset { NONE, PROMOTION, DEMOTION }

    /** What the settings Data row says about the local data set (by DATA role). */
    fun dataStatusText(dataRole: String, financeIncomplete: Boolean, resetPending: Boolean): String = when {
        // Earlier branches win: missing amounts are reported over a pending reset, which is
        // reported over a refetch in progress. A blank data role yields an empty string.
        financeIncomplete ->
            "مبلغ‌ها هنوز از سرور دریافت نشده‌اند (پس از تغییر نقش)؛ «همگام‌سازی همین حالا» را بزنید."
        resetPending ->
            "تغییر نقش دیده شد؛ گوشی پس از ارسال تغییرها از نو همگام می‌شود."
        dataRole == DATA_ROLE_PENDING ->
            "اطلاعات در حال دریافت دوباره از سرور است."
        dataRole == "FULL" ->
            "اطلاعات این گوشی با دسترسی مدیر/شریک (با مبلغ‌ها) دریافت شده است."
        dataRole.isNotBlank() ->
            "اطلاعات این گوشی با دسترسی کارمند (بدون مبلغ‌ها) دریافت شده است."
        else -> ""
    }

    /** A queue written under a known, non-FULL role carries no finance data. */
    fun queueLacksFinance(roleWhenQueued: String): Boolean =
        roleWhenQueued.isNotBlank() && roleWhenQueued != "FULL"

    /**
     * What to do with the workspace id a pull returned. A blank [received] is never treated as a
     * change; a blank [stored] means nothing was recorded yet, so the received id is adopted.
     */
    enum class PullWorkspace { SAME, ADOPT, RESET, END_SESSION }

    fun onPulledWorkspace(stored: String?, received: String?, pendingCount: Int): PullWorkspace = when {
        // A blank received id is tested first, so a null stored and a null received id give SAME,
        // not ADOPT.
        received.isNullOrBlank() -> PullWorkspace.SAME
        // Nothing was recorded yet, so any received id is adopted without a reset, even with
        // pending rows.
        stored.isNullOrBlank() -> PullWorkspace.ADOPT
        stored == received -> PullWorkspace.SAME
        // A changed workspace with unsent rows ends the session instead of resetting.
        pendingCount > 0 -> PullWorkspace.END_SESSION
        else -> PullWorkspace.RESET
    }

    /** When a requested reset happens. */
    fun resetTiming(reset: Boolean, discarded: Boolean, syncEnabled: Boolean, pendingCount: Int): Pair<Boolean, Boolean> =
        // Pair(resetPlanned, resetIsOptional)
        when {
            // No reset requested gives (false, false). With unsent rows of a synced user the reset
            // is not planned now and is marked optional.
            !reset -> false to false
            // The queue was already discarded.
            discarded -> true to false
            // Unsent rows of a synced user: the reset is deferred.
            syncEnabled && pendingCount > 0 -> false to true
            else -> true to false
        }

    /** A key change that would leave unsent rows of a synced user must be confirmed. */
    fun mustConfirmKeyChange(oldKey: String?, newKey: String, syncEnabled: Boolean, pendingCount: Int): Boolean =
        !oldKey.isNullOrBlank() && oldKey != newKey && syncEnabled && pendingCount > 0

    /** A pending reset may run once the queue is empty after the retry pass. */
    fun canResetNow(resetPending: Boolean, pendingAfterRetry: Int): Boolean =
        resetPending && pendingAfterRetry == 0

    // ─── Session gating ───────────────────────────────────────────────────────────────────────

    /**
     * The group-plan gate: a missing token or member id forces the login screen, unless the user
     * chose to continue offline and was not forced out.
     */
    fun needsLogin(
        isGroupPlan: Boolean,
        hasToken: Boolean,
        hasMemberId: Boolean,
        continuedOffline: Boolean,
        forcedOut: Boolean,
    ): Boolean =
        isGroupPlan && (!hasToken || !hasMemberId) &&
                (!continuedOffline || forcedOut)

    // ─── Stale role guard ─────────────────────────────────────────────────────────────────────

    const val STALE_ROLE_MS = 24L * 60L * 60L * 1000L

    /**
     * A non-owner FULL user on a group plan whose last sync is missing or older than
     * [STALE_ROLE_MS].
     */
    fun roleIsStale(isGroupPlan: Boolean, isOwner: Boolean, isFull: Boolean,
                    lastSyncedAt: Long, now: Long): Boolean =
        isGroupPlan && isFull && !isOwner && (lastSyncedAt <= 0L || now - lastSyncedAt > STALE_ROLE_MS)

    /**
     * A value of 0 or less means no sync was recorded, the same test roleIsStale uses. The 24-hour
     * wording matches STALE_ROLE_MS, 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    fun staleMessage(lastSyncedAt: Long): String =
        if (lastSyncedAt <= 0L)
            "اولین همگام‌سازی پس از ورود هنوز انجام نشده است. چند ثانیه صبر کنید " +
                "(اینترنت باید وصل باشد) و دوباره باز کنید."
        else
            "این گوشی بیش از ۲۴ ساعت همگام نشده است. برای دیدن این بخش به اینترنت وصل شوید تا " +
                "نقش شما از سرور تأیید شود."

    // ─── internals ────────────────────────────────────────────────────────────────────────────

    /**
     * Whether [id] belongs to the member logging in: a "name:" id matches the new member's name
     * when [name] is not blank, any other id must equal the new member id. A blank id never matches.
     */
    private fun isSameMember(f: LoginFacts, id: String?, name: String): Boolean =
        !id.isNullOrBlank() && (
            if (id.startsWith("name:")) id.removePrefix("name:") == f.newMemberName && name.isNotBlank()
            else id == f.newMemberId
        )

    /**
     * Two non-blank ids that differ mean the login crossed workspaces. A blank id on either side
     * is never treated as a change.
     */
    fun workspaceChanged(stored: String?, received: String?): Boolean =
        !stored.isNullOrBlank() && !received.isNullOrBlank() && stored != received
}
