/*
 * Reconciles the repair-shop profile stored on this phone with the server copy by comparing
 * SHA-256 fingerprints from canonicalHash against the last agreed fingerprint. onServerProfile
 * picks an action when the server profile is read, and shouldPush decides whether a local save is
 * sent. The dialog labels serve the ASK outcome.
 */
package ir.dordabex.customermanager

import java.security.MessageDigest

/**
 * منطق آشتی بین مشخصات همین گوشی (صفحهٔ «مشخصات تعمیرگاه») با نمایهٔ روی سرور.
 *
 * `agreed` اثر انگشت (SHA-256) محتوایی از نمایه است که آخرین بار هر دو طرف روی آن توافق کرده‌اند.
 */
object ProfileSyncRules {

    enum class PullAction {
        /** اطلاعات سرور روی محل اعمال شود. */
        APPLY,

        /** محتوای سرور با محل یکی است؛ فقط شاخص توافق تنظیم شود. */
        ADOPT,

        /** محل از آخرین توافق عوض شده ولی سرور هنوز همان توافق‌شده است؛ سرور روی محل ننشیند. */
        KEEP_LOCAL,

        /** تعارضی هست که لازم است کاربر درباره‌اش تصمیم بگیرد. */
        ASK,
    }

    /**
     * هنگام باز شدن صفحه از نمایهٔ روی سرور چه کنیم.
     *
     *  - این گوشی مالک مشخصات نیست → سرور روی محل می‌نشیند.
     *  - محل با سرور یکی است → بدون سؤال (فقط شاخص توافق ثبت می‌شود).
     *  - نام محلی خالی است → سرور روی محل می‌نشیند، بی‌سؤال.
     *  - هنوز توافقی ثبت نشده → از کاربر پرسیده می‌شود.
     *  - سرور همان توافق‌شده است → اگر محل عوض شده محل می‌ماند، وگرنه سرور اعمال می‌شود.
     *  - سرور از توافق دور شده → اگر محل عوض نشده سرور اعمال می‌شود، وگرنه از کاربر پرسیده می‌شود.
     */
    fun onServerProfile(
        isOwner: Boolean,
        localName: String,
        localHash: String,
        serverHash: String,
        agreed: String,
        dirty: Boolean,
    ): PullAction = when {
        // The first true branch wins, so a non-owner always takes the server copy, even when the
        // hashes match or nothing has been agreed yet.
        !isOwner -> PullAction.APPLY
        // This is checked before the blank-name test, so a blank local name whose hash matches the
        // server gives ADOPT, not APPLY.
        localHash == serverHash -> PullAction.ADOPT
        localName.isBlank() -> PullAction.APPLY
        // With no agreed fingerprint there is no base to tell which side changed, so the user
        // decides.
        agreed.isEmpty() -> PullAction.ASK
        // Example: with agreed=A, server=A and local=B, a dirty copy gives KEEP_LOCAL and a clean
        // one gives APPLY.
        serverHash == agreed -> if (dirty) PullAction.KEEP_LOCAL else PullAction.APPLY
        // This is reached only when the server differs from the agreed fingerprint. A clean local
        // copy takes the server, and a dirty one falls through to ASK.
        !dirty -> PullAction.APPLY
        else -> PullAction.ASK
    }

    /**
     * آیا پس از ذخیرهٔ محلی باید مشخصات به سرور فرستاده شود؟
     *
     *  - این گوشی مالک مشخصات باشد و نام محلی خالی نباشد.
     *  - [dirty] واقعاً محتوای مشخصات عوض شده باشد (نه فقط یک ذخیرهٔ بی‌تغییر).
     *  - تعارض همگام‌سازی معلق نباشد.
     *  - محتوای محلی با آخرین توافق یکی نباشد.
     *  - اگر هنوز توافقی ثبت نشده، لازم است از سرور خوانده شده باشد.
     */
    fun shouldPush(
        isOwner: Boolean,
        localName: String,
        localHash: String,
        agreed: String,
        dirty: Boolean,
        conflictPending: Boolean,
        serverChecked: Boolean = true,
    ): Boolean = isOwner &&
        localName.isNotBlank() &&
        dirty &&
        !conflictPending &&
        localHash != agreed &&
        (agreed.isNotEmpty() || serverChecked)

    /**
     * اثر انگشت پایدار محتوای نمایه.
     * جفتِ کلید/مقدار مرتب‌شده با جداکنندهٔ ناشایع؛ فقط مقدارهای ناتهی.
     */
    fun canonicalHash(entries: Map<String, String>): String {
        val canonical = entries
            .filterValues { it.isNotEmpty() }
            .toSortedMap()
            .entries
            .joinToString("\u0001") { "${it.key}=${it.value}" }
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string that can be
        // compared with agreed.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // برچسب عنوان و دکمه‌های دیالوگ تعارض مشخصات.
    const val ASK_TITLE = "مشخصات تعمیرگاه"
    const val OPT_SERVER = "مشخصات سرور را روی این گوشی بگذار"
    const val OPT_LOCAL = "مشخصات این گوشی را به سرور بفرست"
    const val OPT_LATER = "بعداً تصمیم می\u200cگیرم"
}
