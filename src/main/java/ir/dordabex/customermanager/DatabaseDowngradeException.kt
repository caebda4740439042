package ir.dordabex.customermanager

/** Thrown when the on-disk DB is newer than this build. */
class DatabaseDowngradeException : IllegalStateException(
    "Database on disk is newer than this build (expected $APP_DB_VERSION). Install the newer app version; data has not been modified."
)
