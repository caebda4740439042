package ir.dordabex.customermanager

/** Identifies which tab of the shared bottom navigation a screen represents. */
enum class BottomNavTab { DASHBOARD, CUSTOMERS, APPOINTMENTS, AI, SETTINGS }
