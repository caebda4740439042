/*
 * Holds the update flow's decision rules with no Android dependencies. A parsed Manifest goes
 * through validate before decide compares it with the installed version code, and apkUrl, hex and
 * sha256Matches build and check the download. The remaining functions throttle background checks,
 * pending installs and optional prompts against the interval constants at the end.
 */
package ir.dordabex.customermanager

import java.io.IOException
import java.util.Locale

/** Pure (android-free) decision logic of the update flow, unit-testable on the JVM. */
object UpdateLogic {

    /** Parsed update manifest. */
    data class Manifest(
        val versionCode: Int,
        val versionName: String,
        val minSupportedVersionCode: Int,
        val apkFile: String,
        val sha256: String,
        val sizeBytes: Long,
        val notes: List<String>,
    )

    /**
     * Only FORCED applies when the installed version is below the manifest's minimum supported
     * version.
     */
    enum class Decision { NONE, OPTIONAL, FORCED }

    /**
     * Sanity-checks a parsed manifest before anything downstream trusts it; returns null
     * when it is malformed or inconsistent.
     */
    fun validate(m: Manifest): Manifest? {
        if (m.versionCode <= 0) return null
        if (m.versionName.isBlank()) return null
        // Requiring minSupported ≤ versionCode means a FORCED decision always points to a version
        // that is newer than the installed one.
        if (m.minSupportedVersionCode < 0 || m.minSupportedVersionCode > m.versionCode) return null
        if (!APK_NAME.matches(m.apkFile)) return null
        if (!SHA256.matches(m.sha256)) return null
        if (m.sizeBytes <= 0L) return null
        return m
    }

    /** Compares manifest versions against the installed version code (downgrades/sidegrades ignored). */
    fun decide(currentVersionCode: Int, m: Manifest): Decision = when {
        // Example with manifest versionCode 12 and minimum 11: installed 12 gives NONE, 10 gives
        // FORCED, 11 gives OPTIONAL.
        m.versionCode <= currentVersionCode -> Decision.NONE
        currentVersionCode < m.minSupportedVersionCode -> Decision.FORCED
        else -> Decision.OPTIONAL
    }

    /** Apk sits next to the manifest (manifest URL without its filename + apkFile). */
    fun apkUrl(manifestUrl: String, apkFile: String): String =
        manifestUrl.substringBeforeLast('/') + "/" + apkFile

    /** Case-insensitive compare; the expected value must be a well-formed sha256 hex string. */
    fun sha256Matches(expected: String, actual: String): Boolean =
        SHA256.matches(expected) && expected.equals(actual, ignoreCase = true)

    /**
     * Only one leading U+FEFF is removed, and text without one is returned unchanged.
     */
    fun stripBom(text: String): String = text.removePrefix("\uFEFF")

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest yields the 64 characters
     * that the SHA256 pattern accepts.
     */
    @Throws(IOException::class)
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { byte -> "%02x".format(byte) }

    /** Rendered in Persian digits. */
    fun sizeText(bytes: Long): String {
        // Example: 1572864 bytes gives "1.5", which is then rendered in Persian digits with the
        // Arabic decimal separator.
        val mb = String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0))
        // Use the Persian decimal separator
        return PersianDateUtils.toPersianDigits(mb).replace('.', '\u066B') + " مگابایت"
    }

    /** Background auto-check throttle: at most one fetch per interval; a backward clock forces one. */
    fun isAutoCheckDue(lastCheckAt: Long, now: Long): Boolean =
        lastCheckAt <= 0L || now - lastCheckAt >= AUTO_CHECK_INTERVAL_MILLIS || now < lastCheckAt

    /**
     * A pending download counts as fresh only within this window after it was saved;
     * a backward clock makes it stale.
     */
    fun isPendingInstallFresh(savedAt: Long, now: Long): Boolean =
        savedAt > 0L && now >= savedAt && now - savedAt <= PENDING_INSTALL_WINDOW_MILLIS

    /** Optional-update reminder throttle: at most one prompt per version per day. */
    fun shouldPromptOptional(lastPromptedVersion: Int, lastPromptedAt: Long, versionCode: Int, now: Long): Boolean =
        versionCode != lastPromptedVersion || now - lastPromptedAt >= DAY_MILLIS

    /**
     * In isAutoCheckDue, a last check of 0 is always due, and a gap of 7 hours is also due. A
     * clock set backwards (now < lastCheckAt) is due as well.
     */
    const val AUTO_CHECK_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L // every 6 hours
    /**
     * Example: a download saved 20 minutes ago is fresh and one saved 31 minutes ago is stale. A
     * savedAt of 0 is never fresh.
     */
    const val PENDING_INSTALL_WINDOW_MILLIS = 30L * 60L * 1000L   // 30 minutes
    /**
     * For shouldPromptOptional, a different version prompts immediately, while the same version
     * waits a full day after the last prompt.
     */
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L
    /**
     * The file name cannot contain a slash, so apkUrl always resolves to the manifest's own
     * directory.
     */
    private val APK_NAME = Regex("^[A-Za-z0-9._-]+\\.apk$")
    private val SHA256 = Regex("^[0-9a-fA-F]{64}$")
}
