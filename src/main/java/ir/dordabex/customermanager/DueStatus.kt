package ir.dordabex.customermanager

/** Where a due date stands: none set, already passed, within the coming week, or later. */
enum class DueStatus { NONE, OVERDUE, NEAR, NORMAL }
