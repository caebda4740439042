/*
 * Composes one SMS text and sends it to customers picked from a checkbox list, which can be
 * narrowed to one vehicle model. Customer lists flow from CustomerViewModel LiveData into
 * CustomerCheckboxAdapter, and both selection changes and message edits refresh the select-all
 * button and a part-count label. Sending runs a text and selection check, then a confirmation
 * dialog, then either sends at once or asks for SEND_SMS, whose grant callback also sends. An
 * optional AI path takes a short keyword, requests a draft in a coroutine and lets the user edit
 * the parsed title and body before they replace the message text.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import ir.dordabex.customermanager.databinding.ActivitySendSmsBinding

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

class SendSmsActivity : AppCompatActivity() {

    private lateinit var viewModel: CustomerViewModel
    private lateinit var checkboxAdapter: CustomerCheckboxAdapter
    private lateinit var binding: ActivitySendSmsBinding
    private var vehicleModelsList: List<String> = emptyList()
    /**
     * Also the button label and the first picker entry. Compared by string equality to decide
     * whether the all-customers list or a filtered one is shown.
     */
    private var selectedVehicleType: String = ALL_VEHICLES
    /**
     * The LiveData behind the most recent vehicle pick, kept so its observers can be detached on
     * the next pick. It is null until the first pick.
     */
    private var filterSource: LiveData<*>? = null
    /**
     * Set while an AI draft request runs, so repeated taps cannot start a second request.
     */
    private var aiBusy = false

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. A grant goes straight to sending; a denial only shows help.
     */
    private val requestSmsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                performSend()
            } else {
                SmsPermissionHelp.showDenied(this)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing, all setup below is skipped, so binding and
        // viewModel are never assigned.
        if (isFinishing) return
        binding = ActivitySendSmsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        TopBar.install(this, "ارسال پیامک", true)
        viewModel = ViewModelProvider(this).get(CustomerViewModel::class.java)

        // The callback runs when the adapter reports a selection change. It keeps the toggle label
        // and the per-recipient part total in step with the checkboxes.
        checkboxAdapter = CustomerCheckboxAdapter(emptyList()) {
            updateSelectAllButton()
            updatePartsLabel()
        }
        binding.recyclerViewSelect.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewSelect.adapter = checkboxAdapter

        vehicleModelsList = listOf(ALL_VEHICLES) + VehicleOptionsPrefs.getAllModels(this)
        // This first observer is never stored in filterSource. The guard stops it from overwriting
        // a model-filtered list whenever all customers change.
        viewModel.allCustomers.observe(this) { list ->
            if (selectedVehicleType == ALL_VEHICLES) checkboxAdapter.updateList(list)
        }

        binding.buttonSelectAll.setOnClickListener {
            // Acts as a toggle. With every row checked it clears them all; otherwise it checks
            // them all.
            if (checkboxAdapter.areAllSelected()) checkboxAdapter.clearSelection()
            else checkboxAdapter.selectAll()
        }
        updateSelectAllButton()

        binding.buttonSelectVehicleType.setOnClickListener {
            if (vehicleModelsList.isEmpty()) {
                Toast.makeText(this, "هنوز خودرویی ثبت نشده است", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            VehicleModelPickerHelper.show(
                this,
                vehicleModelsList,
                "مثلا: 206 یا تیگو",
                "انتخاب نوع خودرو"
            ) { picked ->
                selectedVehicleType = picked
                binding.buttonSelectVehicleType.text = picked
                applyVehicleFilter(picked)
            }
        }

        binding.buttonAiWrite.setOnClickListener { askAiKeyword() }

        binding.editMessage.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { updatePartsLabel() }
        })
        updatePartsLabel()

        binding.buttonSendSms.setOnClickListener {
            // Validation uses trimmed text, so a message of only spaces counts as empty.
            val msg = binding.editMessage.text.toString().trim()
            val selected = checkboxAdapter.getSelectedCustomers()

            if (msg.isEmpty()) {
                Toast.makeText(this, "متن پیامک را وارد کنید", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (selected.isEmpty()) {
                Toast.makeText(this, "حداقل یک مشتری را انتخاب کنید", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The dialog shows the recipient count. The permission check runs only after the user
            // confirms.
            GlassDialog.showConfirm(
                this,
                getString(R.string.confirm_send_title),
                getString(R.string.confirm_send_message, selected.size),
                getString(R.string.confirm),
                getString(R.string.cancel)
            ) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    performSend()
                } else {
                    // On success the callback registered at the top continues with performSend.
                    requestSmsPermission.launchLocked(Manifest.permission.SEND_SMS)
                }
            }
        }
    }

    private fun updateSelectAllButton() {
        binding.buttonSelectAll.text =
            if (checkboxAdapter.areAllSelected()) "لغو انتخاب همه" else "انتخاب همه"
        // With no rows to select, the button is disabled.
        binding.buttonSelectAll.isEnabled = checkboxAdapter.itemCount > 0
    }

    /**
     * Every pick registers another observer with this activity's lifecycle. Observers on the
     * source of the previous pick are removed first.
     */
    private fun applyVehicleFilter(model: String) {
        // removeObservers drops every observer this activity holds on the previous source. When
        // that source was allCustomers, this includes the one added in onCreate.
        filterSource?.removeObservers(this)
        if (model == ALL_VEHICLES) {
            viewModel.allCustomers.observe(this) { checkboxAdapter.updateList(it) }
            filterSource = viewModel.allCustomers
        } else {
            filterSource = viewModel.getByVehicleModel(model).also { source ->
                source.observe(this) { checkboxAdapter.updateList(it) }
            }
        }
    }

    private fun performSend() {
        // Message and selection are read again here rather than passed in, so a send that follows
        // a permission prompt uses what is on screen at that moment.
        val msg = binding.editMessage.text.toString().trim()
        val selected = checkboxAdapter.getSelectedCustomers()
        val smsManager = android.telephony.SmsManager.getDefault()
        var sent = 0

        // Each recipient is tried separately. An exception is swallowed and only skips the count,
        // so with 5 selected and 1 failure the toast reports 4.
        selected.forEach { customer ->
            try {
                val parts = smsManager.divideMessage(msg)
                SmsGateway.send(this, customer.phone, parts)
                sent++
            } catch (_: Exception) {
            }
        }

        Toast.makeText(this, "پیامک برای $sent نفر ارسال شد", Toast.LENGTH_LONG).show()
        // The screen closes after every send attempt, even when the count is zero.
        finish()
    }

    private fun updatePartsLabel() {
        val msg = binding.editMessage.text.toString().trim()
        // Part count comes from BulkSmsAiPrompt.smsParts, not from SmsManager.divideMessage, which
        // performSend uses.
        val parts = BulkSmsAiPrompt.smsParts(msg)
        if (parts == 0) {
            binding.textSmsParts.visibility = View.GONE
            return
        }

        // Worked example: 2 parts and 3 selected customers produce a total of 6 parts. With no
        // selection, only the per-message count is shown.
        val selectedCount = checkboxAdapter.getSelectedCustomers().size
        binding.textSmsParts.text =
            "این پیام $parts بخش پیامک است" +
                if (selectedCount > 0)
                    " (برای $selectedCount نفر، در مجموع ${parts * selectedCount} بخش؛ هزینه طبق تعرفه‌ی اپراتور)"
                else ""
        binding.textSmsParts.visibility = View.VISIBLE
    }

    private fun askAiKeyword() {
        // The checks run in order: busy, feature entitlement, then AI key configured. Only the
        // last one opens another screen, the AI settings activity.
        if (aiBusy) return
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.AI_ASSISTANT)) return
        if (!AiPrefs.isConfigured(this)) {
            Toast.makeText(this, "اول در بخش هوش مصنوعی، کلید API را وارد کنید", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, AiSettingsActivity::class.java))
            return
        }

        val input = android.widget.EditText(this).apply {
            hint = "مثلاً: تغییر روغن زمستان"
            // The keyword is limited to 80 characters while typing. cleanKeyword then normalises
            // it before the emptiness check.
            filters = arrayOf(InputFilter.LengthFilter(80))
        }
        val privacyNote = android.widget.TextView(this).apply {
            text =
                "موضوع پیام را کوتاه بنویسید؛ فقط همین کلیدواژه برای هوش مصنوعی فرستاده می‌شود " +
                    "(نام و شماره‌ی مشتری هرگز)."
            textSize = 12f
        }
        val column = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(privacyNote)
            addView(input)
        }

        GlassDialog.showCustom(
            this,
            "نوشتن پیام با هوش مصنوعی",
            column,
            "بنویس",
            "انصراف"
        ) {
            // The lambda returns false after warning about an empty keyword and true once
            // generation has started.
            val keyword = BulkSmsAiPrompt.cleanKeyword(input.text.toString())
            if (keyword.isEmpty()) {
                Toast.makeText(this, "یک کلیدواژه بنویسید", Toast.LENGTH_SHORT).show()
                false
            } else {
                generateDraft(keyword)
                true
            }
        }
    }

    private fun generateDraft(keyword: String) {
        // Busy flag and button text are set before launching. The finally block restores both on
        // every outcome, including cancellation.
        aiBusy = true
        binding.buttonAiWrite.text = "در حال نوشتن…"
        lifecycleScope.launch {
            try {
                // Only two messages go to AiClient: a fixed system prompt and a user prompt built
                // from the keyword. No customer data is passed.
                val draft = AiClient.chat(
                    this@SendSmsActivity,
                    listOf(
                        AiClient.Message("system", BulkSmsAiPrompt.systemPrompt()),
                        AiClient.Message("user", BulkSmsAiPrompt.userPrompt(keyword))
                    )
                )
                // A null from parse means the reply held no usable draft. The user gets a retry
                // hint instead of an editor.
                val parsed = BulkSmsAiPrompt.parse(draft.text)
                if (parsed == null) {
                    Toast.makeText(
                        this@SendSmsActivity,
                        "مدل متن قابل‌استفاده‌ای نداد؛ دوباره تلاش کنید",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    showDraftReview(parsed)
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation, for example when lifecycleScope is
                // cancelled, is not reported as a connection error by the generic handler below.
                throw e
            } catch (e: AiClient.AiException) {
                // AiClient's own failures get a message from UserMessages.friendly. Any other
                // exception is treated as a network problem.
                Toast.makeText(this@SendSmsActivity, UserMessages.friendly(e), Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                Toast.makeText(
                    this@SendSmsActivity,
                    "خطا در ارتباط. اتصال اینترنت را بررسی کنید.",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                aiBusy = false
                binding.buttonAiWrite.text = "✨ نوشتن پیام با هوش مصنوعی"
            }
        }
    }

    private fun showDraftReview(draft: BulkSmsAiPrompt.Draft) {
        val titleInput = android.widget.EditText(this).apply {
            hint = "عنوان (اختیاری؛ خالی بگذارید تا حذف شود)"
            setText(draft.title)
        }
        val bodyInput = android.widget.EditText(this).apply {
            hint = "متن پیام"
            setText(draft.body)
            minLines = 3
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val notice = android.widget.TextView(this).apply {
            textSize = 12f
        }

        // Rebuilds the notice from the assembled title and body on every edit of either field: a
        // draft warning, the part count, then one bullet per review note.
        fun refresh() {
            val assembled = BulkSmsAiPrompt.assemble(
                titleInput.text.toString(), bodyInput.text.toString()
            )
            val notes = BulkSmsAiPrompt.reviewNotes(assembled)
            notice.text = buildString {
                append("✎ این فقط پیش‌نویس هوش مصنوعی است؛ خودتان بخوانید و اصلاح کنید.")
                append("\n").append(BulkSmsAiPrompt.smsParts(assembled)).append(" بخش پیامک")
                notes.forEach { append("\n• ").append(it) }
            }
        }
        val watcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) = refresh()
        }
        titleInput.addTextChangedListener(watcher)
        bodyInput.addTextChangedListener(watcher)
        // Called once before the dialog opens, so the notice is filled for the unedited draft.
        refresh()

        val column = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(titleInput)
            addView(bodyInput)
            addView(notice)
        }

        GlassDialog.showCustom(
            this,
            "پیش‌نویس پیام",
            column,
            "استفاده در پیام",
            "رد کردن"
        ) {
            // The confirmed text is assembled exactly as the preview is. A blank result returns
            // false and leaves the current message alone.
            val text = BulkSmsAiPrompt.assemble(
                titleInput.text.toString(), bodyInput.text.toString()
            )
            if (text.isBlank()) {
                Toast.makeText(this, "متن پیام خالی است", Toast.LENGTH_SHORT).show()
                false
            } else {
                // setText fires the message field's watcher, so the parts label updates for the
                // new draft.
                binding.editMessage.setText(text)
                true
            }
        }
    }

    companion object {
        private const val ALL_VEHICLES = "همه خودروها"
    }
}
