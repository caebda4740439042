/*
 * Derives a stable id for a user-defined service: custom_ followed by the 32-character hex MD5 of
 * "categoryId|name".
 */
package ir.dordabex.customermanager

import java.security.MessageDigest

object CatalogIds {
    fun customServiceId(categoryId: String, name: String): String {
        // "  Oil   change " normalizes to "Oil change", so spacing variants map to one id.
        val normalized = name.trim().replace(Regex("\\s+"), " ")
        val raw = "$categoryId|$normalized"
        val digest = MessageDigest.getInstance("MD5")
            .digest(raw.toByteArray(Charsets.UTF_8))
        return "custom_" + digest.joinToString("") { "%02x".format(it) }
    }
}
