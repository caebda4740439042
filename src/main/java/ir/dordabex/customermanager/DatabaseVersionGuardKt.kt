/*
 * Current schema version; DatabaseVersionGuard treats any higher on-disk version as a downgrade.
 */
@file:JvmName("DatabaseVersionGuardKt")

package ir.dordabex.customermanager

const val APP_DB_VERSION = 32
