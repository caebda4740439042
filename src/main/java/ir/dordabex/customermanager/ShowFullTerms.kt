/*
 * Constant lambda that reads no state and returns true on every call.
 */
package ir.dordabex.customermanager

internal val showFullTerms: () -> Boolean = { true }
