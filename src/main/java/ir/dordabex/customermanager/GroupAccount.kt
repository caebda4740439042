/*
 * Builds the workspace-account menu and its member dialogs for the group plan. `open` lets through
 * only an `AppCompatActivity` whose cached plan is "GROUP". `showMenu` then either sends the user
 * to `WorkspaceLoginActivity` when no token is stored, or lists clickable action rows inside a
 * `GlassDialog`. Each row opens another dialog or runs an action object by invoking it with `()`.
 * Saving dialogs pass the stored token, and a member id where one applies, to a validator or
 * action object from their confirm callback. Suspend work runs in the host's `lifecycleScope`.
 * `RolePicker` keeps the selected role code and repaints its cards on every tap.
 */
package ir.dordabex.customermanager

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/**
 * «حساب تعمیرگاه» (پلن گروهی): منوی بومی حساب اعضا، مدیریت اعضا، نقش‌ها و پین‌ها.
 * اگر هنوز واردی نشده باشد، صفحهٔ ورود (`WorkspaceLoginActivity`) باز می‌شود.
 */
object GroupAccount {

    /** دروازه + باز کردن منوی بومی (ورود بومی تعمیرگاه). */
    fun open(host: Activity) {
        // A plain `Activity` still reaches the toast below, but the menu needs an
        // `AppCompatActivity` for `lifecycleScope` and the dialogs.
        val activity = host as? AppCompatActivity
        // Any cached plan code other than exactly "GROUP", including null, gets the toast and no
        // menu.
        if (LicenseChecker.getCachedPlanCode(host) != "GROUP" || activity == null) {
            Toast.makeText(host, "اعضای تعمیرگاه (چند نفر با یک لایسنس) فقط در پلن گروهی است.", Toast.LENGTH_LONG).show()
            return
        }
        showMenu(activity)
    }

    // ------------------------------------------------------------------
    // منوی بومی حساب تعمیرگاه
    // ------------------------------------------------------------------

    fun showMenu(host: AppCompatActivity) {
        // With no stored workspace token the user counts as signed out: the login screen opens and
        // no menu is built. Every later action reuses this token.
        val token = WorkspacePrefs.token(host) ?: run {
            host.startActivity(Intent(host, WorkspaceLoginActivity::class.java))
            return
        }

        val container = vertical(host)
        // The label comes from `isFull` alone, so an owner is shown with the same label as any
        // full-access member.
        val role = if (WorkspacePrefs.isFull(host)) "مدیر/شریک" else "کارمند"
        // A value of zero or less is shown as never synced.
        val lastSyncAt = SyncPrefs.lastSyncedAt(host)
        val info = TextView(host).apply {
            text = "وارد شده: ${WorkspacePrefs.displayName(host)} ($role)\n" +
                if (lastSyncAt > 0) "آخرین همگام‌سازی: ${PersianDateUtils.formatWithTime(lastSyncAt)}"
                else "هنوز همگام نشده"
            setPadding(0, 0, 0, dp(host, 12))
        }
        container.addView(info)
        // تازه‌سازی زندهٔ متن همگام‌سازی
        host.lifecycleScope.launch { updateSyncStatus(info, host) }

        container.addView(action(host, "همگام‌سازی همین حالا") { SyncNowAction(host)() })
        val rejectedBtn = action(host, "تغییرهای ردشده") { showRejected(host) }
        container.addView(rejectedBtn)
        // The count loads in a coroutine after the button exists, so the row is shown and
        // clickable before that work finishes.
        host.lifecycleScope.launch { showRejectedCount(rejectedBtn, host) }
        // Member management and license devices appear only for full-access users. The two checks
        // are separate but use the same condition.
        if (WorkspacePrefs.isFull(host)) {
            container.addView(action(host, "اعضای تعمیرگاه") { showStaff(host, token) })
        }
        if (WorkspacePrefs.isFull(host)) {
            container.addView(action(host, "دستگاه‌های لایسنس") { OpenDevicesAction(host)() })
        }
        container.addView(action(host, "تغییر پین من") { showChangeOwnPin(host, token) })
        // Deleted items and the members' SMS log appear only when `isOwner` is true.
        if (WorkspacePrefs.isOwner(host)) {
            container.addView(action(host, "حذف‌شده‌های ۳۰ روز اخیر") { showDeleted(host, token) })
        }
        if (WorkspacePrefs.isOwner(host)) {
            container.addView(action(host, "پیامک‌های ارسالی اعضا") { showRelayLog(host) })
        }
        // شناسهٔ تماس‌گیرنده — اگر روشن نیست، دعوت به فعال‌سازی.
        if (!CallScreeningPrefs.isEnabled(host)) {
            container.addView(action(host, "روشن کردن شناسه تماس‌گیرنده") { OpenCallerIdSetupAction(host)() })
        }
        // Logout receives the token so it can act on this session.
        container.addView(action(host, "خروج از حساب") { LogoutAction(host, token)() })

        // The menu's confirm callback only returns true. All real work happens in the row click
        // handlers.
        GlassDialog.showCustom(host, "حساب تعمیرگاه", container, "بستن", "") { true }
    }

    // ------------------------------------------------------------------
    // دیالوگ‌های اعضا، نقش‌ها و پین‌ها
    // ------------------------------------------------------------------

    internal fun showStaff(host: AppCompatActivity, token: String) {
        // Each of these wrappers only starts a suspend routine in the host's `lifecycleScope`, so
        // that work is tied to the activity's lifetime.
        host.lifecycleScope.launch { ShowStaffCoroutine(host, token).show() }
    }

    internal fun showRelayLog(host: AppCompatActivity) {
        host.lifecycleScope.launch { host.showRelayLog() }
    }

    internal fun showRejected(host: AppCompatActivity) {
        host.lifecycleScope.launch { host.showRejectedChanges() }
    }

    internal fun showDeleted(host: AppCompatActivity, token: String) {
        host.lifecycleScope.launch { showDeletedDialog(host, token) }
    }

    internal fun showRoleChange(
        host: AppCompatActivity,
        token: String,
        id: String,
        name: String,
        currentRole: String
    ) {
        // The picker starts on `currentRole`. `SaveRoleChangeAction` receives both the picker and
        // `currentRole`, so it can compare the new selection with the old one.
        val picker = RolePicker(host, currentRole)
        val body = vertical(host).apply {
            addView(TextView(host).apply {
                text = "نقش «$name» را انتخاب کنید:"
                setPadding(0, 0, 0, dp(host, 8))
            })
            addView(picker.view)
        }
        GlassDialog.showCustom(host, "تغییر نقش", body, "ذخیره") {
            // The action's result becomes the return value of the dialog's confirm callback.
            SaveRoleChangeAction(picker, currentRole, host, name, token, id)()
        }
    }

    // ------------------------------------------------------------------
    // کمکی‌ها
    // ------------------------------------------------------------------

    private fun pinField(host: AppCompatActivity, hintText: String) = EditText(host).apply {
        hint = hintText
        // Numeric password input hides the digits. `LengthFilter(4)` caps entry at four
        // characters, but shorter entries are not blocked by the field itself.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
    }

    internal fun showChangeOwnPin(host: AppCompatActivity, token: String) {
        val body = vertical(host)
        val cur = pinField(host, "پین فعلی")
        val next = pinField(host, "پین تازه (۴ رقم)")
        val repeat = pinField(host, "تکرار پین تازه")
        // The three fields are stacked in this order. Note that the validator takes them as `cur`,
        // `next`, `host`, `repeat`, so the argument order differs from the layout order.
        body.addView(cur); body.addView(next); body.addView(repeat)
        GlassDialog.showCustom(host, "تغییر پین من", body, "ذخیره") {
            ChangeOwnPinValidator(cur, next, host, repeat, token)()
        }
    }

    /** بازنشانی پین یک عضو. */
    internal fun showResetPin(
        host: AppCompatActivity,
        token: String,
        id: String,
        name: String
    ) {
        val body = vertical(host)
        body.addView(TextView(host).apply {
            text = "پین تازه‌ی «$name» را وارد کنید. اگر حسابش قفل شده باشد باز می‌شود، و اگر الان وارد است، باید با پین تازه دوباره وارد شود."
            setPadding(0, 0, 0, dp(host, 8))
        })
        val pin = pinField(host, "پین تازه (۴ رقم)")
        body.addView(pin)
        GlassDialog.showCustom(host, "بازنشانی پین", body, "ذخیره") {
            // The member's id and name go with the new PIN into `SaveResetPinAction`. The dialog
            // text tells the user that a reset unlocks the account and signs the member out.
            SaveResetPinAction(pin, host, name, token, id)()
        }
    }

    internal fun showAddStaff(host: AppCompatActivity, token: String) {
        val body = vertical(host)
        val name = EditText(host).apply { hint = "نام" }
        // The settings match `pinField` but are built inline; its hint names the PIN as the new
        // member's login PIN.
        val pin = EditText(host).apply {
            hint = "پین ۴ رقمی (برای ورود این شخص)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        }
        // New members start on the `LIMITED` role until another card is tapped.
        val picker = RolePicker(host, "LIMITED")
        body.addView(name); body.addView(pin)
        body.addView(TextView(host).apply {
            text = "نقش:"
            setPadding(0, dp(host, 12), 0, dp(host, 6))
            setTypeface(typeface, Typeface.BOLD)
        })
        body.addView(picker.view)
        GlassDialog.showCustom(host, "عضو تازه", body, "ثبت") {
            // `AddStaffValidator` receives the picker itself, so it reads the role only when save
            // is pressed.
            AddStaffValidator(name, pin, host, token, picker)()
        }
    }

    internal fun vertical(host: AppCompatActivity) = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Multiplies by screen density and truncates toward zero. For example, 12 at density 2.75
     * gives 33.0, so 33 px; 4 at 1.33 gives 5.32, so 5 px.
     */
    internal fun dp(host: AppCompatActivity, v: Int) = (v * host.resources.displayMetrics.density).toInt()

    internal fun toast(host: AppCompatActivity, t: String) =
        Toast.makeText(host, t, Toast.LENGTH_LONG).show()

    internal fun action(
        host: AppCompatActivity,
        label: String,
        onClick: () -> Unit
    ): TextView = TextView(host).apply {
        text = label
        textSize = 14f
        setTextColor(ContextCompat.getColor(host, R.color.asa_accent))
        setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(host, 4), dp(host, 10), dp(host, 4), dp(host, 10))
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /** انتخابگر نقش یکدست: کارت انتخابی با حاشیهٔ آکسنت + مارک «✓» + توضیح. */
    class RolePicker(private val activity: AppCompatActivity, initial: String) {
        /**
         * Readable from outside but changed only by card taps. If `initial` matches neither
         * "LIMITED" nor "FULL", no card shows as selected until one is tapped.
         */
        var role: String = initial
            private set
        /**
         * Maps each role code to its card and check-mark view, so `paint` can restyle every card
         * in one pass.
         */
        private val cards = mutableMapOf<String, Pair<LinearLayout, TextView>>()
        val view: LinearLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }

        init {
            add("LIMITED", "کارمند", "ثبت مشتری، نوبت، پذیرش و خدمات تا تحویل خودرو؛ اصلاح تاریخچه‌ی خدمات و اطلاعات خودرو.\nحذف، گزارش‌ها و تنظیمات را ندارد. بدون اینترنت نمی‌تواند ثبت کند.")
            add("FULL", "مدیر / شریک", "دسترسی کامل: ویرایش و حذف، گزارش‌ها، تنظیمات و مدیریت اعضا.\nبدون اینترنت هم ثبت می‌کند و بعداً ارسال می‌شود.")
            // `paint` runs after both cards are added, so the first draw already marks the initial
            // role.
            paint()
        }

        private fun add(code: String, title: String, desc: String) {
            // `dp` here is the raw density factor, not the outer `dp` helper; each spacing value
            // is multiplied by it and truncated.
            val dp = activity.resources.displayMetrics.density
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt())
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.bottomMargin = (10 * dp).toInt()
                layoutParams = lp
                isClickable = true
                isFocusable = true
            }
            val check = TextView(activity).apply {
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
            }
            val head = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply {
                    text = title
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(activity, R.color.asa_text_primary))
                    // Zero width with weight 1 lets the title fill the remaining row width, which
                    // pushes the check mark to the row's end.
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                })
                addView(check)
            }
            card.addView(head)
            card.addView(TextView(activity).apply {
                text = desc
                textSize = 12.5f
                setLineSpacing(0f, 1.25f)
                setPadding(0, (6 * dp).toInt(), 0, 0)
                setTextColor(ContextCompat.getColor(activity, R.color.asa_text_secondary))
            })
            // A tap stores this card's code and repaints every card, so only the tapped one shows
            // as selected.
            card.setOnClickListener { role = code; paint() }
            cards[code] = card to check
            view.addView(card)
        }

        /**
         * The selected card gets the soft accent fill, a 2-dp accent stroke and "✓". Every other
         * card gets the elevated surface, a 1-dp border and "○". For example, at density 3 the
         * strokes are 6 px and 3 px.
         */
        private fun paint() {
            val dp = activity.resources.displayMetrics.density
            cards.forEach { (code, pair) ->
                val on = (code == role)
                pair.first.background = GradientDrawable().apply {
                    // The corner radius is a float and is not truncated: 14 dp at density 2.75 is
                    // 38.5 px.
                    cornerRadius = 14 * dp
                    setColor(ContextCompat.getColor(activity,
                        if (on) R.color.asa_accent_soft else R.color.asa_surface_elevated))
                    setStroke(((if (on) 2 else 1) * dp).toInt(),
                        ContextCompat.getColor(activity,
                            if (on) R.color.asa_accent else R.color.asa_border))
                }
                pair.second.text = if (on) "✓" else "○"
                pair.second.setTextColor(ContextCompat.getColor(activity,
                    if (on) R.color.asa_accent else R.color.asa_text_secondary))
            }
        }
    }

}
