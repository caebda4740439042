/*
 * Runs the settings screen: it binds the settings layout to the app's preference stores,
 * permission prompts and system settings screens. onCreate wires every switch and button, then
 * setupGroups shows either the list of group rows or a single open group; the open group survives
 * recreation and the back button closes it. Turning on caller identification passes through a plan
 * check, the contacts permission, the call-screening role and the phone-state permission, one
 * result callback after another, and each step re-reads the real state before it updates the
 * switch and the status text. Backup, restore and analysis export use document-picker launchers,
 * and their results run in lifecycleScope coroutines that report through toasts.
 */
package ir.dordabex.customermanager

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import ir.dordabex.customermanager.databinding.ActivitySettingsBinding
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * All the activity-result launchers are registered in property initializers, so they exist before
 * the activity reaches STARTED, as registerForActivityResult requires.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate after the isFinishing check, so code that can run when onCreate
     * returned early (onResume) must test ::binding.isInitialized first.
     */
    internal lateinit var binding: ActivitySettingsBinding

    /**
     * The result code is ignored: the callback asks RoleManager whether the role is actually held,
     * so backing out of the system prompt and refusing it lead to the same path.
     */
    private val requestCallScreeningRole = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Below API 29 the role cannot exist, so the result is false without touching RoleManager;
        // a null RoleManager also gives false through the == true comparison.
        val isActive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        // The stored flag follows the real role state, not the switch the user tapped.
        CallScreeningPrefs.setEnabled(this, isActive)
        // If the switch was on and the role is not held, setting false triggers the switch
        // listener's unchecked branch, which stores false again and refreshes the status.
        binding.switchCallIdentification.isChecked = isActive
        if (!isActive) {
            Toast.makeText(
                this,
                "برای فعال‌سازی، نقش شناسایی تماس را تأیید کنید",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            // Once the role is confirmed, the phone-state permission is requested next; that
            // permission feeds the after-call half of the status line.
            requestPhoneStateIfNeeded()
        }
        // Runs on both paths so the status rows match the stored flag.
        updateCallIdStatus()
    }

    /**
     * Whatever the user answers, only the status text is refreshed; updateCallIdStatus re-reads
     * both permissions itself.
     */
    private val requestPhoneStatePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { updateCallIdStatus() }

    /**
     * The SIM dialog opens only after a grant, because listing active SIMs needs READ_PHONE_STATE.
     */
    private val requestSimPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) showSimChoiceDialog()
        else Toast.makeText(
            this,
            "بدون مجوز وضعیت تلفن، فهرست سیم‌کارت‌ها خوانده نمی‌شود",
            Toast.LENGTH_LONG,
        ).show()
        // Refreshed on grant and on denial alike, so the label reflects whatever SIM list can now
        // be read.
        updateSmsSimLabel()
    }

    /** مجوز مخاطبین پیش از فعال‌سازی شناسایی تماس. */
    private val requestContactsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) requestCallScreeningRoleNow()
        else {
            // Denying contacts cancels the whole enable sequence: the role is never requested.
            CallScreeningPrefs.setEnabled(this, false)
            // Unchecking triggers the switch listener's unchecked branch, which also refreshes the
            // status rows.
            binding.switchCallIdentification.isChecked = false
            Toast.makeText(
                this,
                "برای شناسایی تماس‌های شماره‌های موجود در مخاطبین، دسترسی مخاطبین لازم است",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Called from setupCallIdentificationSetting, so the SIM row is wired once per onCreate
     * together with caller identification.
     */
    private fun setupSmsSimSetting() {
        updateSmsSimLabel()
        binding.buttonSmsSim.setOnClickListener {
            // With the permission already granted, the dialog opens at once; otherwise it opens
            // later from requestSimPermission's callback.
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.READ_PHONE_STATE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                launchLocked(
                    requestSimPermission,
                    android.Manifest.permission.READ_PHONE_STATE,
                )
            } else showSimChoiceDialog()
        }
    }

    /**
     * Internal so that other code in the module can refresh the label; the text is derived from
     * the stored choice and the currently active SIM list.
     */
    internal fun updateSmsSimLabel() {
        val sims = SmsGateway.activeSims(this)
        binding.textSmsSimStatus.text = SimChoiceRules.label(
            SmsGateway.getSimChoice(this), sims,
        )
    }

    /**
     * options is a list of pairs: the first value is what gets stored, and the second is the label
     * shown in the list.
     */
    private fun showSimChoiceDialog() {
        val options = SimChoiceRules.options(
            SmsGateway.activeSims(this),
        )
        // Only labels go to the dialog, so the picked label is mapped back to its pair by
        // position.
        val labels = options.map { it.second }
        GlassDialog.showSingleSelect(
            this,
            "سیم‌کارت ارسال پیامک",
            labels,
            selectedItem = SimChoiceRules.label(
                SmsGateway.getSimChoice(this), SmsGateway.activeSims(this),
            ),
            showSearch = false,
            onSelected = { picked ->
                val index = labels.indexOf(picked)
                if (index >= 0) {
                    // With duplicate labels, indexOf returns the first match, so the first
                    // matching option's value is stored; an unknown label (index -1) stores
                    // nothing.
                    SmsGateway.setSimChoice(this, options[index].first)
                    updateSmsSimLabel()
                }
            },
        )
    }

    /**
     * Requests nothing when the permission is already held, so callers may invoke it on every path
     * that confirms the role.
     */
    private fun requestPhoneStateIfNeeded() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_PHONE_STATE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            launchLocked(
                requestPhoneStatePermission,
                android.Manifest.permission.READ_PHONE_STATE,
            )
        }
    }

    /**
     * When disabled, the status text and both helper buttons are hidden; the autostart button
     * additionally needs isXiaomiFamily to return true.
     */
    private fun updateCallIdStatus() {
        val enabled = CallScreeningPrefs.isEnabled(this)
        binding.textCallIdStatus.isVisible = enabled
        binding.buttonCallIdNotificationSettings.isVisible = enabled
        binding.buttonCallIdAutostart.isVisible = enabled && isXiaomiFamily()
        // The permission texts are computed only for the enabled state, since the status row is
        // hidden otherwise.
        if (!enabled) return
        // دو مجوز مستقل، دو وضعیت. نام مشتری نیاز به مخاطبین دارد؛ کارت
        // بعد از تماس نیاز به READ_PHONE_STATE دارد.
        val contacts = if (isGranted(android.Manifest.permission.READ_CONTACTS))
            "فعال" else "مجوز داده نشده"
        // Each half of the line is evaluated on its own, so one permission can show as active
        // while the other shows as not granted.
        val call = if (isGranted(android.Manifest.permission.READ_PHONE_STATE))
            "فعال" else "مجوز داده نشده"
        binding.textCallIdStatus.text =
            "نام از مخاطبین: $contacts · کارت بعد از تماس: $call"
    }

    /**
     * Used only by updateCallIdStatus; other permission checks in this class call ContextCompat
     * directly.
     */
    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED

    /** کوتاه در کارت، کامل در ویرایشگر. */
    internal fun updateTemplatePreview() {
        // Shows the full stored template, limited to two lines with a trailing ellipsis; the
        // editor dialog shows it uncut.
        binding.textTemplatePreview.text = ReminderPrefs.getTemplate(this)
        binding.textTemplatePreview.maxLines = 2
        binding.textTemplatePreview.ellipsize =
            android.text.TextUtils.TruncateAt.END
    }

    /** نمایش عدد با ارقام فارسی و جداکنندهٔ هزارگان. */
    private fun formatPersianNumber(value: Int): String {
        // Groups with US commas before converting digits, e.g. 1500 → "1,500" → Persian digits
        // with a comma.
        val grouped = PersianDateUtils.toPersianDigits(
            java.text.NumberFormat.getNumberInstance(Locale.US).format(value),
        )
        // The ASCII comma is replaced by the Arabic thousands separator, so 1500 ends up as
        // "۱٬۵۰۰".
        return grouped.replace(',', '٬')
    }

    /** خواندن ورودی عددی؛ با ارقام فارسی/عربی هم درست کار می‌کند. */
    private fun parseNumber(source: CharSequence?): Int? {
        // Extended Arabic-Indic (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits are
        // shifted onto '0'..'9'; e.g. "۱۲a3" becomes "1", "2", "a", "3", and the filter that
        // follows drops the 'a', giving "123".
        val normalized = source?.toString().orEmpty().map { char ->
            when (char.code) {
                in 0x06F0..0x06F9 -> ('0'.code + char.code - 0x06F0).toChar()
                in 0x0660..0x0669 -> ('0'.code + char.code - 0x0660).toChar()
                else -> char
            }
        }.filter { it.isDigit() }.joinToString("")
        // Empty or digit-free input gives "" and so null; too many digits for Int (e.g. 11 nines)
        // also give null. A minus sign is filtered out, so "-5" parses as 5.
        return normalized.toIntOrNull()
    }

    /**
     * TYPE_CLASS_NUMBER gives a digit keypad without sign or decimal point; the starting value is
     * written with ASCII digits.
     */
    private fun numberField(hint: String, value: Int): com.google.android.material.textfield.TextInputEditText {
        return com.google.android.material.textfield.TextInputEditText(this).apply {
            this.hint = hint
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(value.toString())
            textSize = 14f
            gravity = android.view.Gravity.CENTER
        }
    }

    /**
     * Secondary-colored explanatory text placed above the inputs in the numeric dialogs.
     */
    private fun noteText(message: String): android.widget.TextView {
        val density = resources.displayMetrics.density
        return TextView(this).apply {
            text = message
            textSize = 12f
            // 10dp bottom padding converted to pixels with the display density.
            setPadding(0, 0, 0, (10 * density).toInt())
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.asa_text_secondary))
        }
    }

    /** ویرایش بازهٔ مجاز کارکرد روزانه. */
    private fun showRateRangeDialog() {
        // 16dp side padding shared by the layout and, halved, by the reset link.
        val density = resources.displayMetrics.density
        val padding = (16 * density).toInt()
        // The current bounds seed both fields; toInt converts each bound into the Int that
        // numberField takes.
        val bounds = ReminderPrefs.getRateBounds(this)
        val minInput = numberField("حداقل (کیلومتر در روز)", bounds.minKmPerDay.toInt())
        val maxInput = numberField("حداکثر (کیلومتر در روز)", bounds.maxKmPerDay.toInt())
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(noteText(
                "کارکرد روزانه هر خودرو از روی کیلومترهای ثبت‌شده برآورد می‌شود. " +
                    "اگر عدد برآوردی خارج از این بازه بود، «نامنظم» شمرده می‌شود " +
                    "و یادآوری کیلومتری از آن ساخته نمی‌شود.\nمثلاً تاکسی بین‌شهری تا حدود ۹۰۰ کیلومتر در روز، و ماشین کم‌کاربرد حدود ۳ کیلومتر در روز."
            ))
            addView(minInput)
            addView(maxInput)
            addView(android.widget.TextView(this@SettingsActivity).apply {
                // The label embeds the same 1 and 1500 that the click handler below writes into
                // the fields.
                text = "بازگرداندن پیش‌فرض (${formatPersianNumber(1)} تا ${formatPersianNumber(1500)})"
                textSize = 13f
                setPadding(0, padding / 2, 0, 0)
                setTextColor(ContextCompat.getColor(context, R.color.asa_accent))
                setOnClickListener {
                    // Only the fields change; nothing is saved until the user confirms.
                    minInput.setText("1")
                    maxInput.setText("1500")
                }
            })
        }
        // onConfirmed returns a Boolean that decides whether the dialog closes.
        GlassDialog.showCustom(
            this,
            "بازه مجاز کارکرد روزانه",
            layout,
            "ذخیره",
            // نگه داشتن دیالوگ تا تأیید صحت ورودی.
            onConfirmed = {
                val minimum = parseNumber(minInput.text)
                val maximum = parseNumber(maxInput.text)
                // خطا → بماند؛ موفق → ببند.
                if (minimum == null || maximum == null) {
                    // Either field being empty or unparsable keeps the dialog open and saves
                    // nothing.
                    Toast.makeText(this, "هر دو عدد را وارد کنید", Toast.LENGTH_SHORT).show()
                    false
                } else {
                    // setRateBounds returns an error message or null: a message is shown and keeps
                    // the dialog open, while null means the values were accepted.
                    ReminderPrefs.setRateBounds(this, minimum, maximum)?.let {
                        Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                        false
                    } ?: run {
                        // The row text on the main screen is refreshed only after a successful
                        // save.
                        refreshRateRangeTexts()
                        true
                    }
                }
            },
        )
    }

    /** ویرایش فاصلهٔ معمول سرویس. */
    private fun showServiceIntervalDialog() {
        // Same layout pattern as the rate dialog, with a single input seeded from the stored
        // interval.
        val density = resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val input = numberField(
            "فاصله سرویس (کیلومتر)",
            ReminderPrefs.getServiceIntervalKm(this),
        )
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(noteText(
                "در پرونده مشتری، برای خودرویی که سررسید کیلومتری ندارد، تاریخ " +
                    "تقریبی رسیدن به کیلومتر گرد بعدی (مثلاً ۱۳۰٬۰۰۰ برای خودرویی " +
                    "که ۱۲۳٬۴۰۰ کیلومتر دارد) نشان داده می‌شود."
            ))
            addView(input)
        }
        // Confirmation follows the same pattern as the rate dialog: false keeps the dialog open,
        // true closes it.
        GlassDialog.showCustom(
            this,
            "فاصله سرویس معمول",
            layout,
            "ذخیره",
            onConfirmed = {
                val km = parseNumber(input.text)
                if (km == null) {
                    // Empty or unparsable input keeps the dialog open without calling the store.
                    Toast.makeText(this, "عدد را وارد کنید", Toast.LENGTH_SHORT).show()
                    false
                } else {
                    // A non-null return from setServiceIntervalKm is an error message shown to the
                    // user.
                    ReminderPrefs.setServiceIntervalKm(this, km)?.let {
                        Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                        false
                    } ?: run {
                        // refreshRateRangeTexts also rewrites the service interval text, so one
                        // call covers both rows.
                        refreshRateRangeTexts()
                        true
                    }
                }
            },
        )
    }

    /** بازهٔ کارکرد روزانه و فاصلهٔ سرویس با ارقام فارسی نمایش داده می‌شوند. */
    private fun refreshRateRangeTexts() {
        // Both rows are rebuilt from storage, never from dialog input, so they show what was
        // actually saved.
        val bounds = ReminderPrefs.getRateBounds(this)
        binding.textRateRange.text =
            "${formatPersianNumber(bounds.minKmPerDay.toInt())} تا " +
                "${formatPersianNumber(bounds.maxKmPerDay.toInt())} کیلومتر"
        binding.textServiceInterval.text =
            "${formatPersianNumber(ReminderPrefs.getServiceIntervalKm(this))} کیلومتر"
    }

    /**
     * ویرایشگر الگوی پیامک یادآوری.
     *
     * کاربر متن را در کادر ویرایش می‌کند و با دکمه‌های زیر، متغیرهای آماده را
     * می‌افزاید.
     */
    private fun showTemplateEditor() {
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        // Starts with the stored template so that editing begins from the current text.
        val input = com.google.android.material.textfield.TextInputEditText(this).apply {
            setText(ReminderPrefs.getTemplate(this@SettingsActivity))
            minLines = 5
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
            textSize = 14f
        }
        // اگر کاربر وسط متن نشانگر داشته باشد، متغیر همان‌جا قرار می‌گیرد.
        fun insertVariable(token: String) {
            // selectionStart is -1 when the field has no cursor, so the value is clamped to 0 and
            // the token goes at the start; with a selection, the token is inserted at its start
            // without replacing the selected text.
            val cursor = input.selectionStart.coerceAtLeast(0)
            input.text?.insert(cursor, token)
        }
        // Each pair is a placeholder token and its chip label; the chip shows the label but
        // inserts the braced token.
        val chips = com.google.android.material.chip.ChipGroup(this).apply {
            listOf(
                "{نام}" to "نام مشتری",
                "{خودرو}" to "خودرو",
                "{خدمت}" to "خدمت",
                "{ماه}" to "ماه گذشته",
                "{کیلومتر}" to "کیلومتر",
                "{تعمیرگاه}" to "نام تعمیرگاه",
            ).forEach { (token, label) ->
                addView(com.google.android.material.chip.Chip(this@SettingsActivity).apply {
                    text = label
                    setOnClickListener { insertVariable(token) }
                })
            }
        }
        val help = android.widget.TextView(this).apply {
            text = "برای افزودن، روی هر مورد بزنید:"
            textSize = 12f
            setPadding(0, pad / 2, 0, pad / 4)
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.asa_text_secondary))
        }
        // A link-styled TextView rather than a button; it replaces the field text but saves
        // nothing by itself.
        val resetButton = android.widget.TextView(this).apply {
            text = "بازگرداندن متن پیش‌فرض"
            textSize = 13f
            setPadding(0, pad / 2, 0, 0)
            setTextColor(ContextCompat.getColor(context, R.color.asa_accent))
            setOnClickListener {
                input.setText(
                    "سلام {نام} عزیز، وقت بخیر. حدود {ماه} ماه از {خدمت} خودروی {خودرو} شما در {تعمیرگاه} گذشته است. " +
                        "برای حفظ عملکرد مناسب خودرو، پیشنهاد می‌کنیم زمان سرویس یا بازدید دوره‌ای آن را بررسی کرده و " +
                        "در صورت نیاز با ما تماس بگیرید. {تعمیرگاه}",
                )
            }
        }
        // Order in the dialog: editor, hint line, chips, then the reset link.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, 0)
            addView(input)
            addView(help)
            addView(chips)
            addView(resetButton)
        }
        // Saving is delegated to ShowTemplateEditorAction, which receives the input field and this
        // activity; this call also passes a cancel label.
        GlassDialog.showCustom(
            this,
            "متن پیامک یادآوری",
            layout,
            "ذخیره",
            "انصراف",
            onConfirmed = ShowTemplateEditorAction(input, this),
        )
    }

    /**
     * Any lookup failure, or a null versionName, yields an empty string, so the version texts then
     * show no number.
     */
    private fun appVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Compares the lowercased manufacturer against three fixed names; this result decides whether
     * the autostart button appears.
     */
    private fun isXiaomiFamily(): Boolean =
        Build.MANUFACTURER.lowercase() in setOf("xiaomi", "redmi", "poco")

    /** صفحهٔ اجرای خودکار ام‌آی‌یو؛ در صورت نبود، تنظیمات برنامه باز می‌شود. */
    private fun openMiuiAutostart() {
        // An explicit component in another package; on devices without it, startActivity throws
        // and the catch below takes over.
        val intent = Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        // The toast appears only when the autostart screen actually opened.
        try {
            // AppLock.expectReturn is called right before every startActivity that leaves for a
            // system screen, including the fallback.
            AppLock.expectReturn()
            startActivity(intent)
            Toast.makeText(
                this,
                "برنامه «مدیریت تعمیرگاه» را در این فهرست روشن کنید",
                Toast.LENGTH_LONG,
            ).show()
        } catch (_: Exception) {
            // این صفحه در دسترس نیست؛ تنظیمات برنامه باز می‌شود.
            AppLock.expectReturn()
            // Fallback: the app's own details page in system settings, addressed by a package:
            // URI.
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.fromParts("package", packageName, null),
                ),
            )
        }
    }

    private fun openCallIdNotificationSettings() {
        // From API 26 the intent targets the notification channel with id "caller_id_channel";
        // older versions have no channels and open the app details page instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, "caller_id_channel")
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                Uri.fromParts("package", packageName, null),
            )
        }
        // If the channel screen cannot be resolved, the app details page opens instead.
        try {
            AppLock.expectReturn()
            startActivity(intent)
        } catch (_: Exception) {
            AppLock.expectReturn()
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.fromParts("package", packageName, null),
                ),
            )
        }
    }

    /** تأیید پیش از بازیابی؛ چون داده‌های فعلی با محتوای فایل جایگزین می‌شوند. */
    private fun confirmRestore(onConfirmed: () -> Unit) {
        // The restore runs only through onConfirmed; cancelling drops the picked URI.
        GlassDialog.showConfirm(
            this,
            "بازیابی اطلاعات",
            "اطلاعات فعلی برنامه با محتوای این فایل جایگزین می‌شود.\n\n" +
                "پیش از شروع، یک نسخه ایمنی از اطلاعات فعلی به‌طور خودکار ذخیره می‌شود.",
            "بازیابی کن",
            "انصراف",
            onConfirmed,
        )
    }

    /**
     * Order matters: binding must exist before any listener or label code, and setupGroups runs
     * last so groups are shown after every row is wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves binding uninitialized, which is why onResume guards on ::binding.isInitialized.
        if (isFinishing) return
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "تنظیمات"
        BottomNavHelper.setup(this, BottomNavTab.SETTINGS)

        binding.buttonSmsPermission.setOnClickListener { requestOrOpenSmsPermissionSettings() }
        updateSmsPermissionUi()

        // Each switch gets its stored state before its listener is attached, so restoring state
        // does not write back to the store.
        binding.switchAutoSend.isChecked = ReminderPrefs.isAutoSendEnabled(this)
        binding.switchPredictedMileage.isChecked =
            ReminderPrefs.isPredictedMileageEnabled(this)
        binding.switchAutoSend.setOnCheckedChangeListener { _, checked ->
            ReminderPrefs.setAutoSendEnabled(this, checked)
        }
        binding.switchPredictedMileage.setOnCheckedChangeListener { _, checked ->
            ReminderPrefs.setPredictedMileageEnabled(this, checked)
        }
        binding.switchPromoMessages.isChecked = GarageMessageStore.promoEnabled(this)
        binding.switchPromoMessages.setOnCheckedChangeListener { _, c ->
            GarageMessageStore.setPromoEnabled(this, c)
        }
        updateTemplatePreview()
        binding.buttonEditTemplate.setOnClickListener { showTemplateEditor() }
        // The time is stored in minutes and formatted for display.
        binding.textReminderTime.text =
            ReminderPrefs.formatTime(ReminderPrefs.getSendMinutes(this))
        binding.buttonReminderTime.setOnClickListener {
            // Labels are built in the same order as the options, so the handler can map a picked
            // label back to its minute value.
            val options = ReminderPrefs.SEND_TIME_OPTIONS
            val labels = options.map { ReminderPrefs.formatTime(it) }
            GlassDialog.showSingleSelect(
                this,
                "ساعت ارسال یادآوری",
                labels,
                selectedItem = ReminderPrefs.formatTime(ReminderPrefs.getSendMinutes(this)),
                showSearch = false,
                onSelected = OnCreateReminderTimeHandler(options, labels, this),
            )
        }
        // This button and the ORPHAN_CHECK group action both start OrphanRecordCleaner.
        binding.buttonOrphanRecords.setOnClickListener {
            OrphanRecordCleaner.start(this)
        }
        // The version shown here, like textAppVersion, reads versionName from the package.
        binding.textUpdateSubtitle.text =
            "نسخه‌ی فعلی ${PersianDateUtils.toPersianDigits(appVersionName())} — دیدن و نصب نسخه‌ی جدید"
        binding.buttonCheckUpdate.setOnClickListener {
            UpdateManager.check(this, true)
        }
        // Reads the cached plan code; the workspace button stays at its layout default unless the
        // code equals "GROUP".
        val cachedGroupPlan = LicenseChecker.getCachedPlanCode(this) == "GROUP"
        // فقط در پلن گروهی نمایش داده می‌شود.
        if (cachedGroupPlan) {
            binding.buttonWorkspace.isVisible = true
            binding.buttonWorkspace.setOnClickListener { GroupAccount.showMenu(this) }
        }
        binding.buttonManageServices.setOnClickListener {
            startActivity(Intent(this, ManageServicesActivity::class.java))
        }
        refreshRateRangeTexts()
        binding.buttonRateRange.setOnClickListener { showRateRangeDialog() }
        binding.buttonServiceInterval.setOnClickListener { showServiceIntervalDialog() }

        // The same versionName feeds this label and the update subtitle.
        binding.textAppVersion.text = "نسخه ${appVersionName()}"
        // Returning true consumes the long press, so no regular click follows.
        binding.textAppVersion.setOnLongClickListener {
            // لمس طولانی: اجرای فوری یک بررسی یادآوری.
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequestBuilder<ReminderWorker>().build())
            Toast.makeText(this, "بررسی یادآوری‌ها شروع شد.", Toast.LENGTH_LONG).show()
            true
        }

        binding.buttonWorkshopSettings.setOnClickListener {
            // The setup wizard is reused with the "edit_mode" extra set to true.
            val editIntent = Intent(this, SetupWizardActivity::class.java).apply {
                putExtra("edit_mode", true)
            }
            startActivity(editIntent)
        }
        // فقط برای صاحب تعمیرگاه و با همگام‌سازی فعال.
        binding.buttonRestoreWorkshopProfile.isVisible =
            SyncPrefs.isEnabled(this) && WorkspacePrefs.isOwner(this)
        // A stored conflict profile takes priority; an empty one falls back to the last profile
        // received from the server.
        binding.buttonRestoreWorkshopProfile.setOnClickListener {
            // اگر تعارضی ثبت نشده، آخرین مشخصات دریافتی از سرور به کار می‌رود.
            val appContext = this
            val serverProfile = SyncPrefs.profileConflict(appContext).ifEmpty {
                SyncPrefs.lastServerProfile(appContext)
            }
            val serverName = WorkshopProfileSync.serverNameOf(serverProfile)
            // A blank name means no usable server profile, so no dialog is shown.
            if (serverName.isBlank()) {
                android.widget.Toast.makeText(
                    appContext,
                    "هنوز مشخصاتی از سرور روی این گوشی دریافت نشده است؛ پس از همگام‌سازی دوباره امتحان کنید",
                    android.widget.Toast.LENGTH_LONG,
                ).show()
                return@setOnClickListener
            }
            val localName = WorkshopPrefs.getWorkshopName(appContext)
            // The dialog names both the local and the server workshop before replacing; the
            // restore runs only after confirmation.
            GlassDialog.showConfirm(
                appContext,
                "بازیابی مشخصات تعمیرگاه",
                "مشخصات این گوشی («$localName») " +
                    "با مشخصات سرور («$serverName») جایگزین شود؟\n\n" +
                    "نام، تلفن، نشانی، کارت‌ها و خدمات فعال عوض می‌شوند. داده‌ی مشتری‌ها دست نمی‌خورد.",
                "جایگزین کن",
                "انصراف",
                onConfirmed = { WorkshopProfileSync.restoreFromServer(appContext) },
            )
        }

        binding.buttonSubscription.setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        // Hidden unconditionally on every onCreate.
        binding.buttonTeamUsers.isGone = true
        // Also wires the SMS SIM row, because setupCallIdentificationSetting calls
        // setupSmsSimSetting.
        setupCallIdentificationSetting()

        // ساخت پشتیبان: بدون پوشهٔ همیشگی، محل فایل هر بار پرسیده می‌شود.
        binding.buttonBackup.setOnClickListener {
            // Locale.US keeps ASCII digits in the name, e.g. "asa_backup_" followed by the eight
            // date digits, "_", the hour and minute, and ".zip".
            val name = "asa_backup_" + SimpleDateFormat(
                "yyyyMMdd_HHmm",
                java.util.Locale.US,
            ).format(System.currentTimeMillis()) + ".zip"
            // With no saved folder, the save-location picker opens directly; with one, the user
            // chooses between the saved folder and the picker.
            val folder = WorkshopPrefs.getBackupFolderUri(this)
            if (folder == null) {
                launchLocked(createBackupLauncher, name)
            } else {
                val folderOption = "ذخیره در پوشه‌ی همیشگی"
                val pickOption = "انتخاب محل (گوشی یا گوگل‌درایو)"
                GlassDialog.showSingleSelect(
                    this,
                    "تهیه نسخه پشتیبان",
                    listOf(
                        folderOption,
                        pickOption,
                    ),
                    showSearch = false,
                    onSelected = { picked ->
                        when (picked) {
                            // The when compares the picked label with the two option strings, so
                            // each label must stay unique.
                            folderOption -> saveBackupToFolder(Uri.parse(folder), name)
                            pickOption -> launchLocked(createBackupLauncher, name)
                        }
                    },
                )
            }
        }
        binding.buttonPickBackupFolder.setOnClickListener {
            // A null input starts the folder picker without an initial location.
            launchLocked(pickBackupFolderLauncher, null)
        }
        updateBackupFolderLabel()
        binding.buttonRestore.setOnClickListener {
            launchLocked(openBackupLauncher, arrayOf("application/zip", "application/json", "text/plain", "*/*"))
        }

        binding.buttonAnalysisExport.setOnClickListener {
            GlassDialog.showConfirm(
                this,
                "نسخه برای تحلیل",
                "فایلی برای تحلیل با هوش مصنوعی ساخته می‌شود: بی نام، تلفن، پلاک، نشانی و عکس مشتری‌ها " +
                    "(به‌جای هر مشتری و خودرو یک کد). خود فایل راهنمای هوش مصنوعی را دارد؛ آن را به هوش مصنوعی بدهید و بپرسید.\n\n" +
                    "این فایل پشتیبان نیست و قابل بازیابی نیست.",
                "ساختن",
                "انصراف",
                onConfirmed = {
                    launchLocked(
                        createAnalysisLauncher,
                        "asa_analysis_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
                            .format(System.currentTimeMillis()) + ".zip",
                    )
                },
            )
        }
        binding.buttonGuide.setOnClickListener { GuideActivity.open(this, "home") }
        binding.buttonFaq.setOnClickListener {
            startActivity(Intent(this, FaqActivity::class.java))
        }
        binding.buttonSupportWhatsApp.setOnClickListener {
            SupportHelper.openWhatsApp(this)
        }
        binding.buttonInvite.setOnClickListener {
            SupportHelper.shareApp(this)
        }
        // The group layout is restored from savedInstanceState after all rows are wired.
        setupGroups(savedInstanceState)
    }

    // ───── گروه‌های تنظیمات ─────
    private fun groupView(g: SettingsGroups.Group): View = when (g) {
        SettingsGroups.Group.WORKSHOP -> binding.groupWorkshop
        SettingsGroups.Group.ACCOUNT -> binding.groupAccount
        SettingsGroups.Group.SUBSCRIPTION -> binding.groupSubscription
        SettingsGroups.Group.SMS -> binding.groupSms
        SettingsGroups.Group.CALLER_ID -> binding.groupCallerId
        SettingsGroups.Group.BACKUP -> binding.groupBackup
        SettingsGroups.Group.TOOLS -> binding.groupTools
        SettingsGroups.Group.HELP -> binding.groupHelp
    }

    /**
     * The clickable row in the list that stands for each group.
     */
    private fun groupRow(g: SettingsGroups.Group): View = when (g) {
        SettingsGroups.Group.WORKSHOP -> binding.rowGroupWorkshop
        SettingsGroups.Group.ACCOUNT -> binding.rowGroupAccount
        SettingsGroups.Group.SUBSCRIPTION -> binding.rowGroupSubscription
        SettingsGroups.Group.SMS -> binding.rowGroupSms
        SettingsGroups.Group.CALLER_ID -> binding.rowGroupCallerId
        SettingsGroups.Group.BACKUP -> binding.rowGroupBackup
        SettingsGroups.Group.TOOLS -> binding.rowGroupTools
        SettingsGroups.Group.HELP -> binding.rowGroupHelp
    }

    /**
     * The currently open group, or null for the list; this is the value saved in
     * onSaveInstanceState.
     */
    private var openGroup: SettingsGroups.Group? = null
    /**
     * Created disabled; showGroup enables it only while a group is open, so back closes the group
     * first and otherwise leaves the screen as usual.
     */
    private val groupBack = object : androidx.activity.OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showGroup(null)
    }

    private fun isGroupPlan(): Boolean =
        LicenseChecker.getCachedPlanCode(this) == "GROUP"

    private fun setupGroups(savedInstanceState: Bundle?) {
        onBackPressedDispatcher.addCallback(this, groupBack)
        // Which groups are listed depends on the cached plan.
        val visible = SettingsGroups.visible(isGroupPlan())
        // Every group row is wired, including hidden ones, so a row that becomes visible later
        // already has a listener.
        SettingsGroups.Group.values().forEach { g ->
            groupRow(g).isVisible = g in visible
            groupRow(g).setOnClickListener {
                // Only SHOW_ROWS opens a group in place; the other actions hand off to a menu,
                // another activity or the orphan check.
                when (SettingsGroups.actionFor(g)) {
                    SettingsGroups.Action.SHOW_ROWS -> showGroup(g)
                    SettingsGroups.Action.ACCOUNT_MENU -> GroupAccount.showMenu(this)
                    SettingsGroups.Action.SUBSCRIPTION ->
                        startActivity(Intent(this, SubscriptionActivity::class.java))
                    SettingsGroups.Action.ORPHAN_CHECK ->
                        OrphanRecordCleaner.start(this)
                }
            }
        }
        binding.textBackToGroups.setOnClickListener { showGroup(null) }
        // The saved group name is passed through SettingsGroups.restore together with the plan; on
        // first launch the name is null.
        showGroup(
            SettingsGroups.restore(savedInstanceState?.getString(KEY_OPEN_GROUP), isGroupPlan()),
        )
    }

    /**
     * Shows either the group list (g == null) or exactly one group view, never both.
     */
    private fun showGroup(g: SettingsGroups.Group?) {
        openGroup = g
        binding.layoutGroupList.isVisible = g == null
        binding.textBackToGroups.isVisible = g != null
        // نسخهٔ برنامه مربوط به فهرست اصلی است، نه برگهٔ باز شده.
        binding.textAppVersion.isVisible = g == null
        // Every group view other than g is hidden, so at most one group is visible at a time.
        SettingsGroups.Group.values().forEach { x -> groupView(x).isVisible = x == g }
        // Keeps the back callback in step with openGroup.
        groupBack.isEnabled = g != null
        // هر باز/بستن یک بخش از بالای صفحه شروع شود.
        (binding.root.getChildAt(0) as? androidx.core.widget.NestedScrollView)
            ?.scrollTo(0, 0)
    }

    /**
     * Stores the enum name, or null when the list is showing, for setupGroups to read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_OPEN_GROUP, openGroup?.name)
    }

    companion object {
        /**
         * Bundle key that pairs onSaveInstanceState with setupGroups.
         */
        private const val KEY_OPEN_GROUP = "settings_open_group"
    }

    private fun setupCallIdentificationSetting() {
        setupSmsSimSetting()
        // Below API 29 the switch is shown off and disabled.
        val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        binding.switchCallIdentification.isChecked =
            supported && CallScreeningPrefs.isEnabled(this)
        binding.switchCallIdentification.isEnabled = supported
        // فعال‌سازی نیازمند اجازهٔ پلن، مجوز مخاطبین و نقش شناسایی تماس است.
        binding.switchCallIdentification.setOnCheckedChangeListener { _, checked ->
            if (!supported) return@setOnCheckedChangeListener
            // The plan check runs only when turning on, and an unchecked result reverts the
            // switch; reverting re-enters this listener with checked=false, which stores false.
            if (checked && !EntitlementManager.requireFeature(this, EntitlementManager.Feature.CALLER_ID)) {
                binding.switchCallIdentification.isChecked = false
                return@setOnCheckedChangeListener
            }
            if (checked) {
                // Contacts comes first; the role is requested only once contacts is granted, here
                // or in requestContactsPermission.
                if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.READ_CONTACTS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    launchLocked(requestContactsPermission, android.Manifest.permission.READ_CONTACTS)
                } else {
                    requestCallScreeningRoleNow()
                }
            } else {
                // Turning off only clears the stored flag; the role and permissions stay as they
                // are.
                CallScreeningPrefs.setEnabled(this, false)
                updateCallIdStatus()
            }
        }

        binding.buttonCallIdNotificationSettings.setOnClickListener {
            openCallIdNotificationSettings()
        }
        binding.buttonCallIdAutostart.setOnClickListener { openMiuiAutostart() }
        // Sets the status rows and button visibility for the restored switch state.
        updateCallIdStatus()
    }

    /**
     * Reached only from the enable path, after the API check and the contacts permission.
     */
    private fun requestCallScreeningRoleNow() {
        val roleManager = getSystemService(RoleManager::class.java)
        // A null RoleManager counts as unavailable; the switch is turned off, which re-enters its
        // listener and stores false.
        if (roleManager?.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) != true) {
            binding.switchCallIdentification.isChecked = false
            Toast.makeText(
                this,
                "این دستگاه از شناسایی تماس پشتیبانی نمی‌کند",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // When the role is already held, no system prompt is needed, so the flag is stored and
        // phone state is requested directly.
        if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            CallScreeningPrefs.setEnabled(this, true)
            binding.switchCallIdentification.isChecked = true
            requestPhoneStateIfNeeded()
            updateCallIdStatus()
        } else {
            // Otherwise the system role prompt opens, and requestCallScreeningRole handles the
            // outcome.
            launchLocked(
                requestCallScreeningRole,
                roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
            )
        }
    }

    /**
     * Permissions and the folder grant can change in system settings while the activity is in the
     * background, so they are re-read on each resume.
     */
    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) {
            updateSmsPermissionUi()
            // زمان‌بندی یادآوری‌ها دوباره ساخته می‌شود.
            AppointmentReminderScheduler.rescheduleAll(this)
            updateBackupFolderLabel()
        }
    }

    /** وضعیت مجوز ارسال پیامک. */
    private fun updateSmsPermissionUi() {
        // The status text and button caption both come from this one check.
        val granted = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.SEND_SMS,
        ) == PackageManager.PERMISSION_GRANTED

        binding.textSmsPermissionStatus.text =
            if (granted) {
                "مجوز ارسال پیامک: فعال است"
            } else {
                "مجوز ارسال پیامک: فعال نیست\n" +
                    "اگر دکمه کار نکرد: تنظیمات گوشی ← برنامه‌ها ← آسا اپ ← سه‌نقطه ← Allow restricted settings، " +
                    "و دوباره امتحان کنید (راهنما ← پیامک)."
            }

        // With the permission granted, the button opens system settings rather than requesting
        // again.
        binding.buttonSmsPermission.text =
            if (granted) "باز کردن تنظیمات" else "فعال کردن مجوز"
    }

    /** اگر درخواست مجوز دیگر نمایش داده نمی‌شود، تنظیمات برنامه باز می‌شود. */
    private fun requestOrOpenSmsPermissionSettings() {
        // Already granted: the settings page is the only useful destination.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.SEND_SMS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openSmsPermissionSettings()
            return
        }
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial; the stored flag tells the two apart, so settings open only in the
        // second case.
        if (getPreferences(MODE_PRIVATE).getBoolean("sms_permission_requested", false) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.SEND_SMS)
        ) {
            openSmsPermissionSettings()
        } else {
            launchLocked(requestSmsPermission, android.Manifest.permission.SEND_SMS)
        }
    }

    /**
     * Builds the package: URI by string, unlike the other settings intents, which use
     * Uri.fromParts.
     */
    private fun openSmsPermissionSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        AppLock.expectReturn()
        startActivity(intent)
    }

    /**
     * lastPathSegment of the tree URI is shown when present; otherwise the whole URI string is.
     */
    private fun updateBackupFolderLabel() {
        val folder = WorkshopPrefs.getBackupFolderUri(this)
        binding.textBackupFolder.text = if (folder != null) {
            "پوشه فعلی پشتیبان: " + (Uri.parse(folder).lastPathSegment ?: folder)
        } else {
            "پوشه‌ای انتخاب نشده (هر بار از شما پرسیده می‌شود)"
        }
        binding.textAutoBackupNote.text = autoBackupNote(folder)
    }

    /** توضیح پشتیبان خودکار و وضعیت آخرین نوشتن در پوشهٔ همیشگی. */
    private fun autoBackupNote(folder: String?): String {
        // Without a folder, a warning text is returned and no access check runs.
        if (folder == null) {
            return "هنگام بسته شدن برنامه پشتیبان خودکار گرفته می‌شود (سه نسخه آخر و یک نسخه برای هر روز از هفت روز اخیر) " +
                "و هفته‌ای یک نسخه جدا هم نگه داشته می‌شود (چهار هفته آخر).\n\n" +
                "\u26a0\ufe0f چون پوشه‌ای انتخاب نشده، این نسخه‌ها فقط داخل حافظه خصوصی برنامه می‌مانند؛ " +
                "از فایل‌منیجر دیده نمی‌شوند و با حذف برنامه یا تعویض گوشی از بین می‌روند. " +
                "پوشه پشتیبان را انتخاب کنید تا نسخه‌های خودکار همان‌جا ذخیره شوند."
        }
        // Access counts only if a persisted grant for the exact same URI includes write
        // permission.
        val hasAccess = contentResolver.persistedUriPermissions.any {
            it.uri == Uri.parse(folder) && it.isWritePermission
        }
        val lastFolderAt = AutoBackupStatus.lastFolderAt(this)
        // A missing grant or a recorded "NO_ACCESS" error gives the lost-access warning; otherwise
        // "WRITE_FAILED" takes priority over the last-write time, and a time of 0 means nothing
        // has been written yet.
        val status = if (hasAccess && AutoBackupStatus.lastFolderError(this) != "NO_ACCESS") {
            if (AutoBackupStatus.lastFolderError(this) == "WRITE_FAILED") {
                "\u26a0\ufe0f آخرین نوشتن در پوشه ناموفق بود (فضای حافظه یا اتصال پوشه را بررسی کنید)."
            } else if (lastFolderAt > 0L) {
                "آخرین پشتیبان خودکار در پوشه: " + PersianDateUtils.format(lastFolderAt)
            } else {
                "هنوز پشتیبان خودکاری در این پوشه نوشته نشده؛ پس از بستن برنامه ساخته می‌شود."
            }
        } else {
            "\u26a0\ufe0f دسترسی به پوشه از بین رفته؛ دوباره پوشه را انتخاب کنید."
        }
        return "هنگام بسته شدن برنامه پشتیبان خودکار گرفته می‌شود (سه نسخه آخر و یک نسخه برای هر روز از هفت روز اخیر) " +
            "و هفته‌ای یک نسخه جدا هم نگه داشته می‌شود (چهار هفته آخر).\n" +
            "نسخه‌های خودکار با نام asa_auto_… و asa_weekly_… در همان پوشه ذخیره می‌شوند " +
            "و پشتیبان‌های دستی شما هیچ‌وقت پاک نمی‌شوند.\n" +
            status
    }

    /** ذخیرهٔ پشتیبان در پوشهٔ همیشگیِ انتخاب‌شده. */
    private fun saveBackupToFolder(folderUri: Uri, fileName: String) {
        // Runs on lifecycleScope, so the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                // A null result, from either fromTreeUri or createFile, means the folder cannot be
                // used, and the user is asked to pick it again.
                val file = DocumentFile.fromTreeUri(this@SettingsActivity, folderUri)
                    ?.createFile("application/zip", fileName)
                if (file == null) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "دسترسی به پوشه انتخابی ممکن نشد؛ لطفاً دوباره پوشه را انتخاب کنید",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@launch
                }
                // The export verdict decides the final message through
                // BackupCopyRules.savedMessage.
                val verdict = BackupHelper.exportToUri(this@SettingsActivity, file.uri)
                Toast.makeText(
                    this@SettingsActivity,
                    BackupCopyRules.savedMessage(verdict, "پشتیبان در پوشه انتخابی ذخیره شد: $fileName"),
                    Toast.LENGTH_LONG,
                ).show()
            } catch (e: Exception) {
                // Any exception is shown as a friendly message rather than crashing the screen.
                Toast.makeText(
                    this@SettingsActivity,
                    "خطا در تهیه پشتیبان: ${UserMessages.friendly(e)}",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    // ==================== پشتیبان‌گیری و بازیابی ====================

    private val requestSmsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Set after any result, granted or not, so the next denied attempt in
        // requestOrOpenSmsPermissionSettings can switch to opening settings.
        getPreferences(MODE_PRIVATE).edit().putBoolean("sms_permission_requested", true).apply()
        updateSmsPermissionUi()
    }

    /**
     * A null URI (the picker was cancelled) does nothing.
     */
    private val createBackupLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        uri?.let {
            lifecycleScope.launch {
                try {
                    val verdict = BackupHelper.exportToUri(this@SettingsActivity, it)
                    Toast.makeText(
                        this@SettingsActivity,
                        BackupCopyRules.savedMessage(verdict, "پشتیبان ذخیره شد"),
                        Toast.LENGTH_LONG,
                    ).show()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "خطا در تهیه پشتیبان: ${UserMessages.friendly(e)}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * انتخاب پوشهٔ همیشگی ذخیرهٔ پشتیبان؛ مجوز خواندن و نوشتن آن پایدار نگه
     * داشته می‌شود.
     */
    private val pickBackupFolderLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { folderUri ->
        if (folderUri == null) return@registerForActivityResult
        // The grant is persisted before the URI is stored, so a failure leaves the previously
        // saved folder unchanged.
        try {
            contentResolver.takePersistableUriPermission(
                folderUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // Stored as a string; the other readers parse it back with Uri.parse.
            WorkshopPrefs.setBackupFolderUri(this, folderUri.toString())
            updateBackupFolderLabel()
            Toast.makeText(this, "پوشه پشتیبان ذخیره شد", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "خطا در ذخیره پوشه: ${UserMessages.friendly(e)}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * OpenDocument takes the MIME array passed in from the restore button.
     */
    private val openBackupLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@registerForActivityResult
        // The import starts only after the user confirms the replacement in confirmRestore.
        confirmRestore {
            lifecycleScope.launch {
                try {
                    // Any exception from the import is caught below and shown as a toast; success
                    // shows a confirmation toast.
                    BackupHelper.importFromUri(this@SettingsActivity, uri)
                    Toast.makeText(this@SettingsActivity, "بازیابی انجام شد", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "خطا در بازیابی: ${UserMessages.friendly(e)}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * Uses the same CreateDocument zip contract as the backup launcher, but writes the analysis
     * export instead.
     */
    private val createAnalysisLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        uri?.let {
            lifecycleScope.launch {
                try {
                    // RoleGuard.isLimited for this activity is passed as the third argument to the
                    // export.
                    BackupHelper.exportAnalysisToUri(this@SettingsActivity, it, RoleGuard.isLimited(this@SettingsActivity))
                    Toast.makeText(this@SettingsActivity, "فایل تحلیل ذخیره شد", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "خطا در ساخت فایل تحلیل: ${UserMessages.friendly(e)}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

}
