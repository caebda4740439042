package ir.dordabex.customermanager

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure rules for this app's FAQ (syncable help content): deriving the sync
 * URL, parsing, version comparison and search.
 */
object FaqRules {

    // ---- sync endpoint ----

    /** Derives the FAQ URL from an update-manifest URL by keeping everything up to its last `/`. Empty when not a usable http(s) URL. */
    fun urlFrom(manifestUrl: String): String {
        val u = manifestUrl.trim()
        if (!u.startsWith("https://") && !u.startsWith("http://")) return ""
        val slash = u.lastIndexOf('/')
        if (slash < u.indexOf("://") + 3) return ""   // no host/path boundary
        return u.substring(0, slash + 1) + ""
    }

    // ---- parsing ----

    /** One Q/A pair. */
    data class Item(val q: String, val a: String)

    /** A titled group of items (a topic section). */
    data class Group(val title: String, val items: List<Item>)

    /** The parsed FAQ document. [groups] are the rendered, non-empty sections. */
    data class Faq(val version: Int, val updated: String, val groups: List<Group>) {
        /** Total question count across all groups (for a header summary). */
        val count: Int get() = groups.sumOf { it.items.size }
    }

    private const val MAX_TEXT = 4000

    /**
     * Parses + validates an FAQ document. Returns null for anything
     * malformed or schema-mismatched, so a bad download is never adopted and a
     * last-good document survives.
     */
    fun parse(text: String?): Faq? = try {
        val root = JSONObject((text ?: "").trimStart(*charArrayOf()))
        if (root.optInt("schema", 1) != 1) null
        else {
            val version = root.optInt("version", 0)
            val groupsArr = root.optJSONArray("groups")
            val groups = if (groupsArr == null) emptyList() else buildList {
                for (i in 0 until groupsArr.length()) {
                    val g = groupsArr.optJSONObject(i) ?: continue
                    val title = g.optString("title").trim().take(200)
                    val itemsArr = g.optJSONArray("items")
                    val items = if (itemsArr == null) emptyList() else buildList {
                        for (j in 0 until itemsArr.length()) {
                            val it = itemsArr.optJSONObject(j) ?: continue
                            val q = it.optString("").trim().take(MAX_TEXT)
                            val a = it.optString("").trim().take(MAX_TEXT)
                            if (q.isNotEmpty() && a.isNotEmpty()) add(Item(q, a))
                        }
                    }
                    if (title.isNotEmpty() && items.isNotEmpty()) add(Group(title, items))
                }
            }
            if (version <= 0 || groups.isEmpty()) null
            else Faq(version, root.optString("updated").trim().take(40), groups)
        }
    } catch (_: Exception) {
        null
    }

    /** True when [fresh] should replace [current] (nothing cached, or server version is newer). */
    fun isNewer(current: Faq?, fresh: Faq?): Boolean =
        fresh != null && (current == null || fresh.version > current.version)

    // ---- search ----

    /**
     * Persian-aware normalization: fold the common Arabic/Persian letter
     * variants (ي→ی, ك→ک), turn the zero-width non-joiner (half-space) into a
     * space, apply a pattern replacement, trim and lowercase. Same rules for
     * indexing (the document) and querying.
     */
    fun normalize(s: String): String = s
        .replace('\u064A', '\u06CC') // ي → ی
        .replace('\u0643', '\u06A9') // ك → ک
        .replace('\u200C', ' ')      // zero-width non-joiner
        .replace(Regex(""), " ")
        .trim()
        .lowercase()

    /**
     * Filters [faq] by a free-text [query]: each token must appear
     * (normalized substring) in the question, answer, or group title.
     * Empty token list → the whole document back. Groups with no surviving
     * items are dropped, so a filtered view only shows sections with hits.
     */
    fun search(faq: Faq, query: String): List<Group> {
        val tokens = normalize(query).split(*charArrayOf()).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return faq.groups
        return faq.groups.mapNotNull { g ->
            val hits = g.items.filter { item ->
                val hay = normalize("${item.q} ${item.a} ${g.title}")
                tokens.all { hay.contains(it) }
            }
            if (hits.isEmpty()) null else Group(g.title, hits)
        }
    }
}
