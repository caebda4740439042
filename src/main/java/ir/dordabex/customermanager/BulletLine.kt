/*
 * Returns a lambda that maps an index in the given JSONArray to that entry prefixed with a bullet.
 */
package ir.dordabex.customermanager

import org.json.JSONArray

internal fun bulletLine(arr: JSONArray): (Int) -> CharSequence = { i -> "• ${arr.getString(i)}" }
