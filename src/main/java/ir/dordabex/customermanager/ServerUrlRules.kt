/*
 * Decides whether a saved server URL and app key may override the build-time values, based on a
 * release flag. In release, a URL must use HTTPS and match the build URL's host. Outside release,
 * it only has to avoid local or private addresses.
 */
package ir.dordabex.customermanager

import java.net.URI

object ServerUrlRules {
    fun acceptStoredUrl(stored: String, buildUrl: String, release: Boolean): Boolean {
        val url = stored.trim()
        if (url.isEmpty()) return false
        // Outside release, a URL with no scheme still passes, e.g. "api.x.com".
        if (!release) return !isPrivateOrLocalAddress(url)
        val served = parse(url) ?: return false
        val baked = parse(buildUrl.trim()) ?: return false
        return "https".equals(served.scheme, ignoreCase = true) &&
            served.userInfo == null &&
            (served.port == -1 || served.port == 443) &&
            !served.host.isNullOrBlank() &&
            served.host.equals(baked.host, ignoreCase = true)
    }

    /**
     * In release, a non-blank build key always wins. Otherwise the stored key is used, or the
     * build key if the stored key is blank.
     */
    fun chooseAppKey(stored: String, buildKey: String, release: Boolean): String =
        if (release && buildKey.isNotBlank()) buildKey else stored.ifBlank { buildKey }

    fun showServerSettings(release: Boolean): Boolean = !release

    fun isPrivateOrLocalAddress(url: String): Boolean =
        url.contains("localhost") || url.contains("127.0.0.1") ||
            url.contains("10.0.2.2") ||
            Regex("://(10\\.|192\\.168\\.|172\\.(1[6-9]|2[0-9]|3[0-1])\\.)").containsMatchIn(url)

    private fun parse(url: String): URI? =
        try {
            val uri = URI(url)
            // Returns null without a scheme or host, e.g. for "api.x.com".
            uri.takeIf { it.scheme != null && it.host != null }
        } catch (_: Exception) {
            null
        }
}
