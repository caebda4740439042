/*
 * Converts lists of AiCard to a JSON array string and back. toJson writes one object per card,
 * with each row nested as an object holding a cells array and an optional modelCells array, and
 * adds subtitle, headline, denied and chart only when they are set. fromJson reverses this and
 * hands the nested arrays to the private strings, rows and chart helpers. The object holds no
 * state, so its calls need no order.
 */
package ir.dordabex.customermanager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialisation of [AiCard] result grids to and from compact JSON. Decoding is
 * lenient: anything malformed decodes to an empty list rather than throwing.
 */
object AiCardJson {

    fun toJson(cards: List<AiCard>): String {
        val arr = JSONArray()
        for (c in cards) {
            val o = JSONObject()
                .put("tool", c.tool)
                .put("title", c.title)
                .put("columns", JSONArray(c.columns))
                .put("notes", JSONArray(c.notes))
                .put("localNotes", JSONArray(c.localNotes))
                .put(
                    "rows",
                    JSONArray().also { rows ->
                        for (r in c.rows) rows.put(
                            JSONObject().put("cells", JSONArray(r.cells)).also { ro ->
                                if (r.modelCells != null) ro.put("modelCells", JSONArray(r.modelCells))
                            },
                        )
                    },
                )
            // When a key is absent, fromJson falls back to null or false. A blank subtitle or
            // headline also reads back as null, so blank text does not survive a round trip.
            c.subtitle?.let { o.put("subtitle", it) }
            c.headline?.let { o.put("headline", it) }
            if (c.denied) o.put("denied", true)
            c.chart?.let {
                o.put(
                    "chart",
                    JSONObject().put("labels", JSONArray(it.labels))
                        .put("values", JSONArray(it.values)).put("money", it.money),
                )
            }
            arr.put(o)
        }
        return arr.toString()
    }

    /**
     * A missing tool or title, or any nested getter that throws, lands in the catch below. One bad
     * card therefore empties the whole list rather than dropping just that card.
     */
    fun fromJson(raw: String?): List<AiCard> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        AiCard(
                            tool = o.getString("tool"),
                            title = o.getString("title"),
                            subtitle = o.optString("subtitle").takeIf { it.isNotBlank() },
                            headline = o.optString("headline").takeIf { it.isNotBlank() },
                            columns = strings(o.optJSONArray("columns")),
                            rows = rows(o.optJSONArray("rows")),
                            notes = strings(o.optJSONArray("notes")),
                            localNotes = strings(o.optJSONArray("localNotes")),
                            denied = o.optBoolean("denied", false),
                            chart = chart(o.optJSONObject("chart")),
                        ),
                    )
                }
            }
        } catch (t: Exception) {
            emptyList()
        }
    }

    /**
     * A chart with no labels, or with different label and value counts, decodes as null while its
     * card is kept. For example, three labels with two values drop only the chart. A non-numeric
     * value throws in getLong and ends in fromJson's catch.
     */
    private fun chart(o: JSONObject?): AiCard.Chart? {
        if (o == null) return null
        val labels = strings(o.optJSONArray("labels"))
        val values = o.optJSONArray("values") ?: return null
        val nums = buildList { for (i in 0 until values.length()) add(values.getLong(i)) }
        if (labels.size != nums.size || labels.isEmpty()) return null
        return AiCard.Chart(labels, nums, o.optBoolean("money", false))
    }

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else buildList { for (i in 0 until a.length()) add(a.getString(i)) }

    private fun rows(a: JSONArray?): List<AiCard.Row> =
        if (a == null) emptyList() else buildList {
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // modelCells stays null when the key is absent, which keeps it distinct from the
                // empty array toJson writes for an empty list.
                add(AiCard.Row(strings(o.optJSONArray("cells")), o.optJSONArray("modelCells")?.let(::strings)))
            }
        }
}
