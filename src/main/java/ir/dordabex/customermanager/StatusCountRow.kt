package ir.dordabex.customermanager

/** Count of records grouped by a raw status string. */
data class StatusCountRow(val status: String, val cnt: Int)
