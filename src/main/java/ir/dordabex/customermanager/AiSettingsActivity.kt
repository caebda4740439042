/*
 * Lets the user choose an AI provider, enter its API key and model, test them, pick a model from a
 * fetched list, clear the response cache and save everything to preferences. The spinner changes
 * `current`: rememberDraft first files the form's key and model under the old provider in
 * `drafts`, then bindProvider refills the form from a draft or from stored prefs. save writes the
 * current provider and every other draft that has a nonblank key. Background coroutines for the
 * refresh, the test and model listing capture the provider at launch and drop their results if the
 * user has switched since.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityAiSettingsBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class AiSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAiSettingsBinding
    /**
     * Only a starting value; onCreate replaces it with the saved provider before the form is first
     * bound.
     */
    private var current: AiProvider = AiProvider.GROQ

    /** پیش‌نویس ورودی‌های هر سرویس (کلید + مدل) تا با جابه‌جایی سوئیچ از دست نروند. */
    private val drafts = mutableMapOf<AiProvider, Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAiSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "تنظیمات هوش مصنوعی", true)

        current = AiPrefs.getProvider(this)

        // پنل مدیریت سرویس‌ها فقط برای سرپرست/مدیر
        if (RoleGuard.isLimited(this)) binding.sectionAdmin.visibility = View.GONE
        binding.rowPlanTest.setOnClickListener {
            startActivity(Intent(this, AiPlanDebugActivity::class.java))
        }

        val labels = AiProvider.entries.map { it.label }
        binding.spinnerProvider.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, labels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // The listener is attached after this, and its `sel != current` guard makes a callback for
        // the already-current provider a no-op, so no draft is recorded on startup.
        binding.spinnerProvider.setSelection(AiProvider.entries.indexOf(current))
        binding.spinnerProvider.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // `pos` indexes `entries` directly because the adapter labels were built from the
                // same list in the same order.
                val sel = AiProvider.entries[pos]
                if (sel != current) {
                    // This must run before `current` changes, otherwise the typed key and model
                    // would be filed under the newly selected provider.
                    rememberDraft()
                    current = sel
                    bindProvider()
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        binding.textKeyLink.setOnClickListener {
            AppLock.expectReturn()   // دریافت کلید از مرورگر، قفل را دوباره نزند
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.keyUrl)))
        }

        // فیلد مدل همیشه ویرایشگر است؛ انتخاب از فهرست دکمه جداست.
        binding.editModel.setOnClickListener { }
        binding.textFetchModels.setOnClickListener { fetchModels() }
        // The switch is loaded from and written straight to prefs on each toggle, independent of
        // the save button.
        binding.switchShowAllModels.isChecked = AiPrefs.getShowAllModels(this)
        binding.switchShowAllModels.setOnCheckedChangeListener { _, on ->
            AiPrefs.setShowAllModels(this, on)
        }

        binding.textTestKey.setOnClickListener { testKeyAndModel() }
        binding.buttonClearCache.setOnClickListener {
            // The count label is refreshed right after clearing so it falls back to the
            // empty-cache text.
            AiCache.clear(this)
            updateCacheInfo()
            Toast.makeText(this, "حافظه پاسخ‌ها پاک شد", Toast.LENGTH_SHORT).show()
        }

        binding.buttonSaveAi.setOnClickListener { save() }

        bindProvider()
        updateCacheInfo()
        // فهرست سرویس‌ها را در پس‌زمینه بازخوانی کن؛ اگر تغییر کرد و برای سرویس فعلی
        // پیش‌نویسی نیست، فرم را دوباره پر کن.
        lifecycleScope.launch {
            // Snapshot of what bindProvider just put in the fields, used to detect edits made
            // while the refresh was running.
            val boundKey = binding.editApiKey.text?.toString() ?: ""
            val boundModel = binding.editModel.text?.toString() ?: ""
            val changed = AiServiceStore.refreshIfStale(this@AiSettingsActivity)
            // Text typed while the refresh ran is kept as a draft before the form is rebound.
            if (changed && drafts[current] == null &&
                ((binding.editApiKey.text?.toString() ?: "") != boundKey ||
                    (binding.editModel.text?.toString() ?: "") != boundModel)
            ) rememberDraft()
            // If the user typed during the refresh, the draft saved just above makes
            // `drafts[current]` non-null, so this rebind is skipped and the typed text survives;
            // an untouched form is refilled from the refreshed data.
            if (changed && drafts[current] == null) bindProvider()
        }
    }

    /** ورودی‌های فعلی را برای سرویس جاری ذخیره می‌کند (پیش‌نویس). */
    private fun rememberDraft() {
        val key = binding.editApiKey.text?.toString() ?: ""
        val model = binding.editModel.text?.toString() ?: ""
        drafts[current] = key to model
    }

    /**
     * An existing draft wins even when its values are empty strings, e.g. a draft of ("", "m")
     * shows an empty key field although a key is stored, because only null falls back to prefs.
     */
    private fun bindProvider() {
        binding.textProviderNote.text = current.note
        binding.textTestResult.visibility = View.GONE
        // پیش‌نویس موجود بر ذخیرهٔ دائمی اولویت دارد.
        val draft = drafts[current]
        binding.editApiKey.setText(draft?.first ?: AiPrefs.getApiKey(this, current))
        binding.editModel.setText(draft?.second ?: AiPrefs.getModel(this, current))
    }

    /**
     * کلید و مدلِ نوشته‌شده را با یک درخواست آزمایشی به سرویس می‌سنجد.
     */
    private fun testKeyAndModel() {
        // Captured so a result that arrives after the user switched providers is not shown under
        // the wrong provider.
        val provider = current
        val key = binding.editApiKey.text?.toString()?.trim().orEmpty()
        val typedModel = binding.editModel.text?.toString()?.trim().orEmpty()
        // A blank model falls back to the provider default, and validation is applied to that
        // resolved value, not the raw text.
        val model = typedModel.ifBlank { AiServiceStore.defaultModel(this, provider) }
        if (key.isEmpty()) {
            Toast.makeText(this, "ابتدا کلید API را وارد کنید", Toast.LENGTH_SHORT).show()
            return
        }
        if (!AiServiceConfig.isValidModelId(model)) {
            showTestResult("نام مدل نامعتبر است (فقط حرف لاتین، عدد و . _ - : /).", false)
            return
        }
        // Disabling prevents overlapping test requests; the finally block re-enables the button
        // after success, failure or cancellation.
        binding.textTestKey.isEnabled = false
        binding.textTestKey.text = "در حال آزمایش…"
        lifecycleScope.launch {
            try {
                val probe = AiClient.testKeyAndModel(provider, key, model)
                if (provider == current) {
                    showTestResult(
                        "کلید و مدل «$model» کار می‌کند ✓ (${probe.totalTokens} توکن مصرف شد)",
                        true
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation, for example when the activity is destroyed,
                // propagates instead of being reported as a test failure.
                throw e
            } catch (e: AiClient.AiException) {
                // Client errors show their own message; any other exception is passed through
                // UserMessages.friendly instead.
                if (provider == current) showTestResult(e.message ?: "", false)
            } catch (e: Exception) {
                if (provider == current) showTestResult(UserMessages.friendly(e), false)
            } finally {
                binding.textTestKey.isEnabled = true
                binding.textTestKey.text = "آزمایش کلید و مدل"
            }
        }
    }

    private fun showTestResult(text: String, ok: Boolean) {
        binding.textTestResult.text = text
        binding.textTestResult.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (ok) R.color.asa_accent else R.color.asa_text_secondary
                )
            )
        binding.textTestResult.visibility = View.VISIBLE
    }

    private fun fetchModels() {
        val key = binding.editApiKey.text?.toString()?.trim().orEmpty()
        if (key.isEmpty()) {
            Toast.makeText(this, "ابتدا کلید API را وارد کنید", Toast.LENGTH_SHORT).show()
            return
        }
        binding.textFetchModels.text = "در حال دریافت…"
        binding.textFetchModels.isEnabled = false
        // Captured only after the key check passes, so an empty key never starts a request or
        // disables the button.
        val provider = current
        lifecycleScope.launch {
            try {
                val result = AiClient.listModels(this@AiSettingsActivity, provider, key)
                // The finally block still runs on this early return, so the button is restored
                // even when the result is discarded.
                if (provider != current) return@launch   // کاربر سرویس را عوض کرده
                // An error and a non-empty model list can both be present: the error is toasted
                // and the list is still offered.
                result.error?.let {
                    Toast.makeText(this@AiSettingsActivity, it, Toast.LENGTH_LONG).show()
                }
                if (result.models.isEmpty()) return@launch
                // When the list did not come from the service, the title marks the entries as
                // suggestions.
                val title = if (result.fromService) "انتخاب مدل" else "انتخاب مدل (پیشنهادها)"
                // The current field text is passed as the preselected item; picking an entry only
                // fills the field and saves nothing.
                val sel = binding.editModel.text?.toString()?.trim()
                GlassDialog.showSingleSelect(
                    this@AiSettingsActivity, title, result.models, selectedItem = sel, onSelected = {
                        binding.editModel.setText(it)
                    }
                )
            } finally {
                binding.textFetchModels.text = "دریافت فهرست مدل‌ها از سرویس"
                binding.textFetchModels.isEnabled = true
            }
        }
    }

    private fun save() {
        val key = binding.editApiKey.text?.toString()?.trim().orEmpty()
        val typedModel = binding.editModel.text?.toString()?.trim().orEmpty()
        val model = typedModel.ifBlank { AiServiceStore.defaultModel(this, current) }
        // Validation runs before anything is written, so an invalid model leaves all stored
        // settings unchanged.
        if (!AiServiceConfig.isValidModelId(model)) {
            Toast.makeText(
                this, "نام مدل نامعتبر است (فقط حرف لاتین، عدد و . _ - : /)",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Puts the visible form into `drafts` so the loop below covers the current provider too.
        rememberDraft()
        AiPrefs.setProvider(this, current)
        var keyStoredInsecurely = false
        drafts.forEach { (provider, pair) ->
            // مدل/کلیدِ خالی تصادفی سرویس‌های ندیده را پاک نکن
            if (provider == current || pair.first.isNotBlank()) {
                val stored = AiPrefs.setApiKey(this, provider, pair.first)
                if (!stored) keyStoredInsecurely = true
                // The current provider gets the validated model; other drafts use their trimmed
                // model or the default, without the validity check.
                val m = if (provider == current) model else
                    pair.second.trim().ifBlank { AiServiceStore.defaultModel(this, provider) }
                AiPrefs.setModel(this, provider, m)
            }
        }
        // The flag gathers results from every key written in the loop, so one false return is
        // enough to trigger the warning dialog.
        if (keyStoredInsecurely) {
            GlassDialog.showMessage(
                this, "کلید بدون رمزنگاری ذخیره شد",
                "حافظه‌ی امن (Keystore) این گوشی کار نمی‌کند، پس کلید بدون رمزنگاری روی " +
                    "همین گوشی ذخیره شد. کلید جایی ارسال نمی‌شود، ولی اگر گوشی به دیگری " +
                    "داده می‌شود کلید را حذف کنید.",
                "متوجه شدم",
                { finish() }
            )
            // Returning here leaves finishing to the dialog button instead of closing the activity
            // under the dialog.
            return
        }
        Toast.makeText(this, "تنظیمات ذخیره شد", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun updateCacheInfo() {
        // A positive count is shown in Persian digits; zero or less shows the general explanation
        // instead.
        val n = AiCache.size(this)
        binding.textCacheInfo.text = if (n > 0)
            "${PersianDateUtils.toPersianDigits(n.toString())} پاسخ ذخیره‌شده — " +
                "برای صرفه‌جویی در توکن"
        else "پاسخ سؤالات عمومی برای صرفه‌جویی در توکن ذخیره می‌شوند"
    }
}
