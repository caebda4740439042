/*
 * Keeps the group-sync bookkeeping in one private SharedPreferences file, with each value under
 * its own key and read through a getter that falls back to 0, false or "" when the key is absent.
 * Each setter opens its own editor and calls commit(), which writes synchronously before
 * returning. Two separate setter calls are therefore not applied together. Only setEnabled,
 * setLastMember, setOutboxOwner and clearSyncState write several keys in one commit.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences

/**
 * وضعیت محلی همگام‌سازی گروهی: روشن/خاموش، آخرین seq دریافتی، دوره‌ی سرور، عضو قبلی و مالک صف،
 * نقش داده، ریست در انتظار و مشخصات تعمیرگاه.
 */
object SyncPrefs {
    /**
     * File name for every key below; renaming it makes all values read back as their defaults.
     */
    private const val PREFS = "group_sync"

    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_SEQ = "last_seq"
    private const val KEY_EPOCH = "epoch"
    private const val KEY_LAST_SYNCED = "last_synced_at"
    private const val KEY_INITIAL_PULL = "initial_pull_pending"
    private const val KEY_RECOVERING = "recovering"
    private const val KEY_SEED = "seed_pending"
    private const val KEY_JOINED = "joined_before"
    private const val KEY_WORKSPACE = "workspace_id"
    private const val KEY_LAST_MEMBER_ID = "last_member_id"
    private const val KEY_LAST_MEMBER_NAME = "last_member_name"
    private const val KEY_LAST_MEMBER_ROLE = "last_member_role"
    private const val KEY_OUTBOX_OWNER = "outbox_owner"
    private const val KEY_OUTBOX_OWNER_NAME = "outbox_owner_name"
    private const val KEY_DATA_ROLE = "data_role"
    private const val KEY_RESET_PENDING = "reset_pending"
    private const val KEY_FINANCE_INCOMPLETE = "finance_incomplete"
    private const val KEY_PROFILE_DIRTY = "profile_dirty"
    private const val KEY_PROFILE_AGREED = "profile_agreed"
    private const val KEY_PROFILE_CONFLICT = "profile_conflict"
    private const val KEY_SERVER_PROFILE = "server_profile"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key and a stored empty string both come back as "", so callers cannot tell them
     * apart.
     */
    private fun str(ctx: Context, key: String): String = prefs(ctx).getString(key, "") ?: ""

    /**
     * commit() blocks the calling thread until the write finishes, so a value is stored before the
     * next step runs.
     */
    private fun put(ctx: Context, key: String, value: String) {
        prefs(ctx).edit().putString(key, value).commit()
    }

    private fun flag(ctx: Context, key: String, value: Boolean) {
        prefs(ctx).edit().putBoolean(key, value).commit()
    }

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

    /** روشن کردن همگام‌سازی؛ بار اول، اول همه‌چیز از سرور گرفته می‌شود. */
    fun setEnabled(ctx: Context, on: Boolean) {
        // Turning sync on also sets the joined flag in the same commit. Turning it off leaves the
        // flag alone, so joinedBefore stays true once any enable has happened.
        val e = prefs(ctx).edit().putBoolean(KEY_ENABLED, on)
        if (on) e.putBoolean(KEY_JOINED, true)
        e.commit()
    }

    // ── seq و دوره‌ی سرور ─────────────────────────────

    fun lastSeq(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST_SEQ, 0L)

    /**
     * No ordering check is made here: a smaller seq overwrites a larger one. The default of 0
     * means nothing has been received yet.
     */
    fun setLastSeq(ctx: Context, seq: Long) {
        prefs(ctx).edit().putLong(KEY_LAST_SEQ, seq).commit()
    }

    fun epoch(ctx: Context): String = str(ctx, KEY_EPOCH)

    fun setEpoch(ctx: Context, epoch: String) = put(ctx, KEY_EPOCH, epoch)

    /** 0 یعنی هنوز دور موفقی نبوده. */
    fun lastSyncedAt(ctx: Context): Long = prefs(ctx).getLong(KEY_LAST_SYNCED, 0L)

    /**
     * Stores wall-clock milliseconds, so a value of 0 can only come from a key that was never
     * written or was removed.
     */
    fun markSynced(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_LAST_SYNCED, System.currentTimeMillis()).commit()
    }

    fun initialPullPending(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_INITIAL_PULL, false)

    fun setInitialPullPending(ctx: Context, v: Boolean) = flag(ctx, KEY_INITIAL_PULL, v)

    fun recovering(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_RECOVERING, false)

    fun setRecovering(ctx: Context, v: Boolean) = flag(ctx, KEY_RECOVERING, v)

    /** داده‌ی فقط‌محلی این گوشی هنوز باید به سرور فرستاده شود. */
    fun seedPending(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SEED, false)

    fun setSeed(ctx: Context, pending: Boolean) = flag(ctx, KEY_SEED, pending)

    // ── عضو و فضای کاری ─────────────────────────────

    fun joinedBefore(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_JOINED, false)

    /**
     * Blank values become null, so a stored "" or "  " reads the same as no workspace. The same
     * rule applies to lastMemberId and outboxOwner.
     */
    fun workspaceId(ctx: Context): String? = str(ctx, KEY_WORKSPACE).takeIf { it.isNotBlank() }

    fun setWorkspaceId(ctx: Context, id: String) = put(ctx, KEY_WORKSPACE, id)

    fun lastMemberId(ctx: Context): String? = str(ctx, KEY_LAST_MEMBER_ID).takeIf { it.isNotBlank() }

    fun lastMemberName(ctx: Context): String = str(ctx, KEY_LAST_MEMBER_NAME)

    fun lastMemberRole(ctx: Context): String = str(ctx, KEY_LAST_MEMBER_ROLE)

    /**
     * Id, name and role go out in one commit, so a reader never sees the id of one member paired
     * with the name of another.
     */
    fun setLastMember(ctx: Context, id: String, name: String, role: String) {
        prefs(ctx).edit()
            .putString(KEY_LAST_MEMBER_ID, id)
            .putString(KEY_LAST_MEMBER_NAME, name)
            .putString(KEY_LAST_MEMBER_ROLE, role)
            .commit()
    }

    /** صاحب تغییرهای صف ارسال (شناسه‌ی عضو یا «name:…»). */
    fun outboxOwner(ctx: Context): String? = str(ctx, KEY_OUTBOX_OWNER).takeIf { it.isNotBlank() }

    fun outboxOwnerName(ctx: Context): String = str(ctx, KEY_OUTBOX_OWNER_NAME)

    /**
     * Owner id and display name are written together, for the same reason as setLastMember.
     */
    fun setOutboxOwner(ctx: Context, id: String, name: String) {
        prefs(ctx).edit()
            .putString(KEY_OUTBOX_OWNER, id)
            .putString(KEY_OUTBOX_OWNER_NAME, name)
            .commit()
    }

    // ── نقش داده و ریست ─────────────────────────────

    /** نقشی که داده‌ی محلی با آن دریافت شده ("" = ثبت نشده). */
    fun dataRole(ctx: Context): String = str(ctx, KEY_DATA_ROLE)

    fun setDataRole(ctx: Context, role: String) = put(ctx, KEY_DATA_ROLE, role)

    fun resetPending(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_RESET_PENDING, false)

    fun setResetPending(ctx: Context, v: Boolean) = flag(ctx, KEY_RESET_PENDING, v)

    fun financeIncomplete(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_FINANCE_INCOMPLETE, false)

    fun setFinanceIncomplete(ctx: Context, v: Boolean) = flag(ctx, KEY_FINANCE_INCOMPLETE, v)

    // ── مشخصات تعمیرگاه ─────────────────────────────

    fun profileDirty(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_PROFILE_DIRTY, false)

    fun setProfileDirty(ctx: Context, v: Boolean) = flag(ctx, KEY_PROFILE_DIRTY, v)

    /** هش مشخصاتی که گوشی و سرور آخرین بار روی آن یکی بودند. */
    fun profileAgreed(ctx: Context): String = str(ctx, KEY_PROFILE_AGREED)

    fun setProfileAgreed(ctx: Context, hash: String) = put(ctx, KEY_PROFILE_AGREED, hash)

    /** JSON مشخصات سرور وقتی با مشخصات این گوشی فرق دارد؛ "" یعنی تعارضی نیست. */
    fun profileConflict(ctx: Context): String = str(ctx, KEY_PROFILE_CONFLICT)

    fun setProfileConflict(ctx: Context, json: String) = put(ctx, KEY_PROFILE_CONFLICT, json)

    fun lastServerProfile(ctx: Context): String = str(ctx, KEY_SERVER_PROFILE)

    fun setLastServerProfile(ctx: Context, json: String) = put(ctx, KEY_SERVER_PROFILE, json)

    /** همه‌چیز جز عضو قبلی، مالک صف و «پیش‌تر عضو شده». */
    fun clearSyncState(ctx: Context) {
        // Removes only last seq, epoch, last-synced time, recovering, reset pending and finance
        // incomplete. Afterwards lastSeq and lastSyncedAt read 0 and epoch reads "". The enabled
        // flag, initial-pull and seed flags, workspace id, data role and profile keys keep their
        // values.
        prefs(ctx).edit()
            .remove(KEY_LAST_SEQ).remove(KEY_EPOCH).remove(KEY_LAST_SYNCED)
            .remove(KEY_RECOVERING).remove(KEY_RESET_PENDING).remove(KEY_FINANCE_INCOMPLETE)
            .commit()
    }
}
