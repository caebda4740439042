package ir.dordabex.customermanager

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * نوار بالای مشترک صفحه‌ها: عنوان، بازگشت، منو (حالت نمایش، قفل برنامه، حساب تعمیرگاه، راهنمای صفحه، به‌روزرسانی) با نشان
 * به‌روزرسانی، و در صورت نیاز دکمهٔ خروج از حساب.
 *
 * [install] is called once the screen's content view is set. The bar is put above the screen's
 * own root view, inside the window's content frame, so no layout needs a slot for it. Calling it
 * again on the same screen only changes the title.
 */
object TopBar {

    private const val TAG_BAR = "asa_top_bar"
    private const val TAG_TITLE = "asa_top_bar_title"
    private const val TAG_BADGE = "asa_top_bar_badge"

    fun install(
        activity: Activity,
        title: String,
        showBack: Boolean = false,
        showLogoutButton: Boolean = false,
    ) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // A second install on the same screen (e.g. an edit form that learns its title late) only
        // retitles the existing bar.
        content.findViewWithTag<TextView>(TAG_TITLE)?.let { it.text = title; return }
        // Before setContentView there is nothing to put the bar above.
        val root = content.getChildAt(0) ?: return

        val d = activity.resources.displayMetrics.density
        val bar = LinearLayout(activity).apply {
            tag = TAG_BAR
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(ContextCompat.getColor(activity, R.color.asa_surface))
            setPadding((8 * d).toInt(), (4 * d).toInt(), (8 * d).toInt(), (4 * d).toInt())
        }

        if (showBack) {
            // In the RTL layout the back arrow points to the right.
            bar.addView(iconButton(activity, "→", "بازگشت") { activity.onBackPressed() })
        }

        bar.addView(TextView(activity).apply {
            tag = TAG_TITLE
            text = title
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(activity, R.color.asa_text_primary))
            setPadding((8 * d).toInt(), 0, (8 * d).toInt(), 0)
            maxLines = 1
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Logout is offered only where the screen asks for it and a workspace session exists.
        val token = WorkspacePrefs.token(activity)
        if (showLogoutButton && token != null && activity is AppCompatActivity) {
            bar.addView(iconButton(activity, "خروج", "خروج از حساب") {
                activity.lifecycleScope.launch { confirmLogout(activity, token) }
            }.apply { textSize = 14f })
        }

        // The badge dot sits over the menu button's corner; refreshBadge shows or hides it.
        val menuBox = FrameLayout(activity)
        menuBox.addView(iconButton(activity, "⋮", "منو") { showMenu(activity) })
        menuBox.addView(TextView(activity).apply {
            tag = TAG_BADGE
            text = "●"
            textSize = 10f
            setTextColor(ContextCompat.getColor(activity, R.color.asa_accent))
            visibility = View.GONE
        }, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END,
        ))
        bar.addView(menuBox)

        // The screen's own root moves into a column under the bar and keeps the rest of the height.
        content.removeView(root)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        column.addView(root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        refreshBadge(activity)
    }

    /** Shows the badge while a newer version waits; screens without a bar are left alone. */
    fun refreshBadge(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val badge = content.findViewWithTag<TextView>(TAG_BADGE) ?: return
        badge.visibility = if (UpdateManager.pendingFor(activity) != null) View.VISIBLE else View.GONE
    }

    private fun showMenu(activity: Activity) {
        val appearance = "حالت نمایش: " + AppearancePrefs.modeLabels[AppearancePrefs.getMode(activity)
            .coerceIn(0, AppearancePrefs.modeLabels.lastIndex)]
        val lock = if (AppLock.isEnabled(activity)) "قفل برنامه: روشن" else "قفل برنامه: خاموش"
        val update = "نصب نسخهٔ جدید"
        val guide = "راهنمای این صفحه"
        val account = "حساب تعمیرگاه"
        val items = listOfNotNull(
            appearance,
            lock,
            account.takeIf { RoleGuard.isGroupPlan(activity) },
            guide,
            update.takeIf { UpdateManager.pendingFor(activity) != null },
        )
        GlassDialog.showSingleSelect(activity, title = "منو", items = items, showSearch = false) { picked ->
            when (picked) {
                appearance -> showAppearanceChooser(activity)
                lock -> toggleLock(activity)
                account -> GroupAccount.open(activity)
                guide -> GuideActivity.open(activity, GuideRoutes.forScreen(activity.javaClass.simpleName))
                update -> activity.startActivity(Intent(activity, UpdateActivity::class.java))
            }
        }
    }

    /**
     * Turning the lock on needs a fingerprint, face or screen lock on the phone; turning it off
     * always works.
     */
    private fun toggleLock(activity: Activity) {
        if (AppLock.isEnabled(activity)) {
            AppLock.setEnabled(activity, false)
            Toast.makeText(activity, "قفل برنامه خاموش شد", Toast.LENGTH_SHORT).show()
        } else if (!AppLock.isAvailable(activity)) {
            Toast.makeText(
                activity, "برای قفل برنامه، اول قفل صفحه یا اثر انگشت گوشی را تنظیم کنید", Toast.LENGTH_LONG,
            ).show()
        } else {
            AppLock.setEnabled(activity, true)
            Toast.makeText(
                activity, "قفل برنامه روشن شد؛ پس از ۳۰ ثانیه بیرون بودن، برنامه قفل می‌شود", Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun showAppearanceChooser(activity: Activity) {
        val labels = AppearancePrefs.modeLabels
        GlassDialog.showSingleSelect(
            activity,
            title = "حالت نمایش",
            items = labels,
            selectedItem = labels.getOrNull(AppearancePrefs.getMode(activity)),
            showSearch = false,
        ) { picked ->
            val mode = labels.indexOf(picked)
            // setMode saves first, then lets AppCompat recreate the screens with the new look.
            if (mode >= 0 && mode != AppearancePrefs.getMode(activity)) AppearancePrefs.setMode(activity, mode)
        }
    }

    private fun iconButton(activity: Activity, glyph: String, description: String, onClick: () -> Unit): TextView {
        val d = activity.resources.displayMetrics.density
        return TextView(activity).apply {
            text = glyph
            textSize = 20f
            gravity = Gravity.CENTER
            contentDescription = description
            setTextColor(ContextCompat.getColor(activity, R.color.asa_text_primary))
            minWidth = (44 * d).toInt()
            minHeight = (44 * d).toInt()
            setOnClickListener { onClick() }
        }
    }
}
