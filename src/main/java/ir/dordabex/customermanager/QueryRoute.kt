/*
 * Enumerates exactly two route values, HANDLED and CHAT, with no data attached to either.
 */
package ir.dordabex.customermanager

internal enum class QueryRoute { HANDLED, CHAT }
