package ir.dordabex.customermanager

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Wires the shared 5-tab bottom navigation plus the top app bar for a screen.
 *
 * Call [setup] once the screen's content view is set, passing that screen's
 * [BottomNavTab]. It registers the top app bar (via [TopBar]), highlights the
 * active tab and assigns click listeners that start the target activity.
 */
object BottomNavHelper {

    /**
     * Call after setContentView; before it every findViewById returns null and all tabs are
     * silently skipped.
     */
    fun setup(activity: Activity, current: BottomNavTab) {
        val title = when (current) {
            BottomNavTab.DASHBOARD -> "داشبورد"
            BottomNavTab.CUSTOMERS -> "مشتریان"
            BottomNavTab.APPOINTMENTS -> "نوبت‌ها"
            BottomNavTab.AI -> "دستیار هوشمند"
            BottomNavTab.SETTINGS -> "تنظیمات"
        }
        // Both whens are exhaustive, so a new BottomNavTab will not compile until it has a title
        // here and a target in navigateTo.
        TopBar.install(activity, title)

        // The AI tab is bound to the navReports views.
        val tabs = mapOf(
            BottomNavTab.DASHBOARD to Triple(R.id.navDashboard, R.id.navDashboardIcon, R.id.navDashboardLabel),
            BottomNavTab.CUSTOMERS to Triple(R.id.navCustomers, R.id.navCustomersIcon, R.id.navCustomersLabel),
            BottomNavTab.APPOINTMENTS to Triple(R.id.navAppointments, R.id.navAppointmentsIcon, R.id.navAppointmentsLabel),
            BottomNavTab.AI to Triple(R.id.navReports, R.id.navReportsIcon, R.id.navReportsLabel),
            BottomNavTab.SETTINGS to Triple(R.id.navSettings, R.id.navSettingsIcon, R.id.navSettingsLabel),
        )

        // Limited roles don't get the Settings shortcut in the bottom bar.
        if (RoleGuard.isLimited(activity)) {
            // This runs before the loop, which still tints the hidden tab and gives it a listener;
            // a GONE view receives no clicks.
            activity.findViewById<View>(R.id.navSettings)?.visibility = View.GONE
        }

        tabs.forEach { (tab, ids) ->
            val (rootId, iconId, labelId) = ids
            // Layouts without a tab's root skip that tab; a missing icon or label only skips its
            // tint.
            val root = activity.findViewById<View>(rootId) ?: return@forEach
            val icon = activity.findViewById<ImageView>(iconId)
            val label = activity.findViewById<TextView>(labelId)

            // The active tab is tinted with the accent color, the rest with
            // the secondary text color.
            val tint = ContextCompat.getColor(
                activity,
                if (tab == current) R.color.asa_accent else R.color.asa_text_secondary,
            )
            icon?.imageTintList = ColorStateList.valueOf(tint)
            label?.setTextColor(tint)

            root.setOnClickListener {
                // Tapping the active tab does nothing, so the screen is never relaunched onto
                // itself.
                if (tab != current) {
                    navigateTo(activity, tab)
                }
            }
        }
    }

    private fun navigateTo(activity: Activity, tab: BottomNavTab) {
        val target = when (tab) {
            BottomNavTab.DASHBOARD -> DashboardActivity::class.java
            BottomNavTab.CUSTOMERS -> MainActivity::class.java
            BottomNavTab.APPOINTMENTS -> AppointmentsListActivity::class.java
            BottomNavTab.AI -> AiChatActivity::class.java
            BottomNavTab.SETTINGS -> SettingsActivity::class.java
        }
        val intent = Intent(activity, target).apply {
            // Bring an existing instance to the front instead of stacking duplicates.
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        // The calling activity is not finished and stays in the back stack.
        activity.startActivity(intent)
    }
}
