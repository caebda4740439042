/*
 * Builds an editable tree of service branches from the local database and saves which child
 * services are enabled, plus each child's periodic-reminder flag and its warning text. buildTree
 * runs in a coroutine and creates a card per active branch, with one checkbox row per child. It
 * also fills two maps keyed by branch id that currentEnabled later walks in step to collect the
 * checked names. Unsaved checks and periodic choices go into the form view model, which saves the
 * selection, and the screen finishes once the view model's saved flag turns true. Warnings are
 * cached by normalized name and edited in a dialog that can ask the AI client for a draft.
 */
package ir.dordabex.customermanager

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import ir.dordabex.customermanager.databinding.ActivityManageServicesBinding
import kotlinx.coroutines.launch

/**
 * Grouped view of the service catalog. Top-level branches are rendered as
 * cards with a selectable enabled set. Each child shows an opt-in periodic toggle
 * and an admin-managed warning state.
 */
class ManageServicesActivity : AppCompatActivity() {

    /**
     * Bound only after the finishing check in onCreate passes, so no code may touch it when
     * onCreate returns early.
     */
    private lateinit var binding: ActivityManageServicesBinding

    // Holds not-yet-saved checkbox and periodic choices across configuration changes.
    private val form: ManageServicesFormViewModel by viewModels()

    // branchId -> checkboxes for its children, so we can collect the selection.
    private val branchCheckBoxes = mutableMapOf<String, List<CheckBox>>()
    /**
     * Branch id to that branch's active child services, in the same order as the checkboxes stored
     * under the same id in branchCheckBoxes; currentEnabled relies on that index match.
     */
    private val branchServices = mutableMapOf<String, List<Service>>()
    /**
     * Warnings keyed by WarningLogic.normalizeName of the service name; both the warning buttons
     * and the editor look them up with the same normalized key.
     */
    private val warningsByName = mutableMapOf<String, ServiceWarning>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing, no setup runs: binding stays unset, and no tree,
        // listener or observer is created.
        if (isFinishing) return
        binding = ActivityManageServicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "مدیریت خدمات", true)
        title = "مدیریت خدمات"

        // The tree is built in a coroutine, but the save listener below is attached at once; a
        // save pressed before any branch is registered finds no boxes and gets the
        // at-least-one-service toast.
        lifecycleScope.launch { buildTree() }

        binding.buttonSaveServices.setOnClickListener { saveSelection() }

        // Finish only after a successful save, not merely because the button was pressed.
        form.savedLive.observe(this) { saved -> if (saved) finish() }
    }

    /**
     * Rebuilds the whole branch list. The warnings, the saved selection and each branch's children
     * are loaded from the database or prefs, and the card views are created in branch order.
     */
    private suspend fun buildTree() {
        val db = AppDatabase.getInstance(application)
        val dao = db.serviceCatalogDao()
        // Inactive categories are dropped and the rest are shown in ascending sortOrder.
        val branches = dao.getAllCategories().filter { it.isActive }.sortedBy { it.sortOrder }

        // Load warnings indexed by name so we can render them inline.
        warningsByName.clear()
        // If two stored warnings normalize to the same key, the one read later replaces the
        // earlier one in the map.
        db.warningDao().let { wd ->
            for (w in wd.getAll()) warningsByName[WarningLogic.normalizeName(w.serviceName)] = w
        }

        // An unsaved selection kept in the view model takes priority over the stored prefs, so
        // checks made before a configuration change survive the rebuild.
        val saved = form.checked ?: ServiceCatalogPrefs.getEnabledServices(this).toSet()
        // Workshop's chosen service tree. An empty selection means "all branches" (the
        // default). Otherwise only the chosen branches start expanded.
        val offered = WorkshopPrefs.getOfferedServices(this)
        val branchNamesSet = branches.map { it.name }.toSet()
        // Only offered names that match an existing branch count. For example, offered {A, X} with
        // branches {A, B} expands only A; offered {X} leaves the intersection empty, so every
        // branch is expanded.
        val expandedBranches = offered intersect branchNamesSet
        val autoExpandAll = expandedBranches.isEmpty()
        // Pixel sizes below are dp times density, truncated by toInt; at density 2.0, the 14 dp
        // padding becomes 28 px.
        val dp = resources.displayMetrics.density

        binding.layoutBranches.removeAllViews()
        // Clearing both maps before the loop keeps their sizes equal to the number of branches
        // built so far, which the guard in rememberChecked compares.
        branchCheckBoxes.clear(); branchServices.clear()

        for (branch in branches) {
            val children = dao.getActiveServices(branch.id)
            // Stored before the branch's checkboxes are registered at the end of this iteration,
            // so while a branch is being built, branchServices has one more entry than
            // branchCheckBoxes.
            branchServices[branch.id] = children
            val autoExpand = autoExpandAll || branch.name in expandedBranches

            val card = MaterialCardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    val m = (6 * dp).toInt()
                    setMargins(0, m, 0, m)
                }
                radius = 24 * dp
                cardElevation = 0f
                strokeWidth = (1 * dp).toInt()
                setStrokeColor(ContextCompat.getColorStateList(this@ManageServicesActivity, R.color.asa_border))
                setCardBackgroundColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_surface))
            }

            val wrap = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((14 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt(), (14 * dp).toInt())
            }

            // Header: branch name + count, tap to expand/collapse the children.
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
            }
            val name = TextView(this).apply {
                text = branch.name; textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_text_primary))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val count = TextView(this).apply {
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_text_secondary))
            }
            val chevron = TextView(this).apply {
                textSize = 14f; setPadding((8 * dp).toInt(), 0, 0, 0)
                setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_accent))
            }
            header.addView(name); header.addView(count); header.addView(chevron)
            wrap.addView(header)

            // Children container.
            val body = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, (8 * dp).toInt(), 0, 0)
                // Expansion state lives only in the body's visibility; the chevron and the header
                // tap both read it from here.
                visibility = if (autoExpand) View.VISIBLE else View.GONE
            }

            val boxes = mutableListOf<CheckBox>()
            for (child in children) {
                val childRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val box = CheckBox(this).apply {
                    text = child.name
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_text_primary))
                    // Set before the change listener is attached, so the initial state neither
                    // updates the count label nor calls rememberChecked.
                    isChecked = child.name in saved
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    // The listener captures the boxes list, which is complete by the time a user
                    // can tap, so the label counts every child of this branch.
                    setOnCheckedChangeListener { _, _ ->
                        updateCountLabel(count, boxes, children.size)
                        rememberChecked()
                    }
                }
                childRow.addView(box)

                // Opt-in periodic reminder toggle; unsaved changes are kept in the form.
                val propToggle = TextView(this).apply {
                    textSize = 12f
                    val pad = (10 * dp).toInt()
                    setPadding(pad, (6 * dp).toInt(), pad, (6 * dp).toInt())
                    isClickable = true
                    isFocusable = true
                    // A pending change in the form wins over the stored isPeriodic value. The
                    // local paint function redraws from the captured on flag after every toggle.
                    var on = form.periodicChanges[child.id] ?: child.isPeriodic
                    fun paint() {
                        text = if (on) "\uD83D\uDD14 دوره‌ای" else "بدون یادآوری"
                        setTextColor(ContextCompat.getColor(
                            this@ManageServicesActivity,
                            if (on) R.color.asa_accent else R.color.asa_text_secondary,
                        ))
                    }
                    paint()
                    setOnClickListener {
                        on = !on
                        paint()
                        // Only the form records the new value here; nothing is written to the
                        // database from this screen.
                        form.setPeriodic(child.id, on)
                    }
                }
                childRow.addView(propToggle)

                // Service-scoped warning editor. It appears during customer intake whenever
                // this exact service is selected; it is not a branch-wide warning.
                val warnBtn = TextView(this).apply {
                    textSize = 12f
                    val pad = (10 * dp).toInt()
                    setPadding(pad, (6 * dp).toInt(), pad, (6 * dp).toInt())
                    isClickable = true
                    isFocusable = true
                    fun render() {
                        // Reads the map each time it runs, so calling render from the editor's
                        // onChanged callback shows the saved or deleted state. The button counts
                        // as active only when a warning exists, is enabled and has a non-blank
                        // body.
                        val warning = warningsByName[WarningLogic.normalizeName(child.name)]
                        val active = warning != null && warning.enabled && warning.body.isNotBlank()
                        text = if (active) "⚠️ هشدار" else "بدون هشدار"
                        setTextColor(ContextCompat.getColor(
                            this@ManageServicesActivity,
                            if (active) R.color.asa_accent else R.color.asa_text_secondary,
                        ))
                    }
                    render()
                    setOnClickListener {
                        showWarningEditor(child.name) {
                            render()
                        }
                    }
                }
                childRow.addView(warnBtn)
                body.addView(childRow)
                // Appended in the same order as children, which keeps the index match that
                // currentEnabled depends on.
                boxes += box
            }
            // Registered only after the branch's last child row is built, which is what the size
            // guard in rememberChecked waits for.
            branchCheckBoxes[branch.id] = boxes

            // Select-all / deselect for this branch.
            val selAll = TextView(this).apply {
                text = "انتخاب همه / لغو همه"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_accent))
                setPadding(0, (6 * dp).toInt(), 0, 0)
                isClickable = true
                setOnClickListener {
                    // If every box is checked, all are cleared; otherwise all are checked (2 of 3
                    // checked becomes 3 of 3). Each change fires the box listener, which updates
                    // the count and the form. For a branch with no children, all() is true and
                    // nothing changes.
                    val allOn = boxes.all { it.isChecked }
                    boxes.forEach { it.isChecked = !allOn }
                }
            }
            body.addView(selAll)
            wrap.addView(body)

            card.addView(wrap)
            binding.layoutBranches.addView(card)

            updateCountLabel(count, boxes, children.size)
            // The initial chevron comes from the visibility chosen by autoExpand; the header tap
            // then flips the visibility and the chevron together.
            chevron.text = if (body.visibility == View.VISIBLE) "▲" else "▼"
            header.setOnClickListener {
                val expand = body.visibility != View.VISIBLE
                body.visibility = if (expand) View.VISIBLE else View.GONE
                chevron.text = if (expand) "▲" else "▼"
            }
        }
    }

    /** Dialog editor for one service's warning text. Keeps the warning
     *  authoring in one place (here). */
    private fun showWarningEditor(serviceName: String, onChanged: () -> Unit) {
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()
        // The map key is the normalized name, while database deletes use the warning's stored
        // serviceName, which may differ from it.
        val key = WarningLogic.normalizeName(serviceName)
        val existing = warningsByName[key]

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, 0)
        }
        box.addView(TextView(this).apply {
            text = "این متن هنگام افزودن «$serviceName» در مرکز تعمیر به تعمیرکار نشان داده می‌شود. " +
                    "پس از تأیید مشتری، همان متن با پیامک به شماره مشتری هم می‌رود و سابقه آن ثبت می‌شود."
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_text_secondary))
            setPadding(0, 0, 0, (10 * dp).toInt())
        })
        val titleInput = EditText(this).apply {
            hint = "عنوان کوتاه (مثلاً: هشدار شارژ گوی)"
            textSize = 14f
            setText(existing?.title ?: "")
        }
        // Editable directly AND fillable by AI assistance further below.
        val bodyInput = EditText(this).apply {
            hint = "متن کامل هشدار"
            textSize = 14f
            minLines = 5
            gravity = Gravity.TOP or Gravity.START
            setText(existing?.body ?: "")
        }
        val accent = ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_accent)
        val muted = ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_text_secondary)

        // ── AI writing assistance ────────────────────────────────────────────
        // Entry hint is OPTIONAL. The request carries ONLY the service name and this
        // hint — never the title, body, customer or device data.
        val hintInput = EditText(this).apply {
            hint = "نکته‌ای که می‌خواهید در هشدار باشد (اختیاری)"
            textSize = 13f
            isSingleLine = true
        }
        val reviewNote = TextView(this).apply {
            textSize = 12f
            setTextColor(accent)
            setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
            visibility = View.GONE
        }
        // Blocks a second AI request while one is running; the onFinished callback passed to
        // generateWarningDraft is the only place that clears it.
        var aiBusy = false
        val aiGenerate = TextView(this).apply {
            text = "✨ نوشتن متن هشدار با هوش مصنوعی"
            textSize = 13f
            setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, (8 * dp).toInt(), 0, (4 * dp).toInt())
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (aiBusy) return@setOnClickListener
                // Without AI configuration, no request is made; the user gets a toast and is sent
                // to the AI settings screen.
                if (!AiPrefs.isConfigured(this@ManageServicesActivity)) {
                    Toast.makeText(this@ManageServicesActivity,
                        "اول در بخش هوش مصنوعی، کلید API را وارد کنید", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@ManageServicesActivity, AiSettingsActivity::class.java))
                    return@setOnClickListener
                }
                fun go() {
                    aiBusy = true
                    text = "در حال نوشتن…"
                    generateWarningDraft(serviceName, hintInput.text.toString(),
                        titleInput, bodyInput, reviewNote) {
                            aiBusy = false; text = "✨ نوشتن دوباره با هوش مصنوعی"
                        }
                }
                // Overwriting a custom body silently would destroy work.
                if (bodyInput.text.toString().trim().isNotEmpty()) {
                    GlassDialog.showConfirm(
                        this@ManageServicesActivity,
                        "جایگزینی متن فعلی",
                        "متن فعلی هشدار با پیش‌نویس تازه جایگزین می‌شود. ادامه می‌دهید؟",
                        "جایگزین کن", "انصراف",
                    ) { go() }
                } else go()
            }
        }
        box.addView(hintInput)
        box.addView(aiGenerate)
        box.addView(TextView(this).apply {
            text = "فقط نام خدمت و نکته‌ی بالا به سرویس هوش مصنوعی می‌رود؛ " +
                    "هیچ اطلاعاتی از مشتری نمی‌رود."
            textSize = 11f
            setTextColor(muted)
            setPadding(0, 0, 0, (10 * dp).toInt())
        })
        box.addView(reviewNote)
        val enabledBox = CheckBox(this).apply {
            text = "هشدار فعال باشد"
            textSize = 13f
            isChecked = existing?.enabled ?: true
        }
        box.addView(titleInput)
        box.addView(bodyInput)
        box.addView(enabledBox)

        // Declared before the delete link so its click handler can dismiss the dialog. It is
        // assigned from showCustom's return value below, before any click can happen.
        var sheet: Dialog? = null

        // Delete (if existing). The buttons inside the glass card handle the rest.
        if (existing != null) {
            box.addView(TextView(this).apply {
                text = "حذف این هشدار"
                textSize = 13f
                setPadding(0, (10 * dp).toInt(), 0, 0)
                setTextColor(ContextCompat.getColor(this@ManageServicesActivity, R.color.asa_accent))
                isClickable = true
                setOnClickListener {
                    lifecycleScope.launch {
                        // Deletes by the stored name, drops the normalized key from the cache,
                        // then re-renders the row button through onChanged before closing the
                        // dialog.
                        AppDatabase.getInstance(application).warningDao().delete(existing.serviceName)
                        warningsByName.remove(key)
                        onChanged()
                        sheet?.dismiss()
                    }
                }
            })
        }

        sheet = GlassDialog.showCustom(
            context = this,
            title = "هشدار فنی: $serviceName",
            contentView = box,
            confirmText = "ذخیره",
        ) {
            val body = bodyInput.text.toString().trim()
            // A non-null result is an error message; it is shown on the body field, and the false
            // return leaves the dialog open with the typed text intact.
            val error = WarningLogic.validate(body)
            if (error != null) {
                bodyInput.error = error
                return@showCustom false // keep the sheet open, nothing lost
            }
            // The warning is stored under the name passed in, with trimmed title and body and the
            // current state of the enabled checkbox.
            val saved = ServiceWarning(
                serviceName = serviceName,
                title = titleInput.text.toString().trim(),
                body = body,
                enabled = enabledBox.isChecked,
            )
            lifecycleScope.launch {
                val dao = AppDatabase.getInstance(application).warningDao()
                // Drop the old row when its stored name differs, so no orphan lingers.
                if (existing != null && existing.serviceName != serviceName) {
                    dao.delete(existing.serviceName)
                }
                dao.upsert(saved)
                warningsByName[key] = saved
                onChanged()
            }
            // Returned right away, without waiting for the database write launched above to
            // finish.
            true
        }
    }

    /** Asks the AI assistant for a warning draft and shows the outcome on this screen.
     *  The generated text only fills the FORM — the admin saves it manually, so the
     *  owner stays in control of what a customer will eventually read. */
    private fun generateWarningDraft(
        serviceName: String,
        hint: String,
        titleInput: EditText,
        bodyInput: EditText,
        reviewNote: TextView,
        onFinished: () -> Unit,
    ) {
        // When the AI feature is not available, onFinished still runs, so the busy flag and the
        // button label are reset.
        if (!EntitlementManager.requireFeature(
                this, EntitlementManager.Feature.AI_ASSISTANT)) {
            onFinished()
            return
        }
        lifecycleScope.launch {
            try {
                val result = AiClient.chat(this@ManageServicesActivity, listOf(
                    AiClient.Message("system", WarningAiPrompt.systemPrompt()),
                    AiClient.Message("user", WarningAiPrompt.userPrompt(serviceName, hint)),
                ))
                // A null parse means the reply held no usable draft; the fields are left untouched
                // and a toast asks the user to retry.
                val draft = WarningAiPrompt.parse(result.text)
                if (draft == null) {
                    Toast.makeText(this@ManageServicesActivity,
                        "مدل متن قابل‌استفاده‌ای نداد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
                } else {
                    // The existing title is kept when the draft has a blank title, but the body is
                    // always replaced; the overwrite confirmation was shown before the request was
                    // sent.
                    if (draft.title.isNotBlank()) titleInput.setText(draft.title)
                    bodyInput.setText(draft.body)
                    // Soft reminder surface — never a blocker, values are advisory.
                    val notes = WarningAiPrompt.reviewNotes(draft.body)
                    reviewNote.text = buildString {
                        append("✎ این فقط پیش‌نویس هوش مصنوعی است؛ خودتان بخوانید و اصلاح کنید.")
                        for (note in notes) append("\n• ").append(note)
                    }
                    reviewNote.visibility = View.VISIBLE
                }
            } catch (e: AiClient.AiException) {
                Toast.makeText(this@ManageServicesActivity,
                    UserMessages.friendly(e), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this@ManageServicesActivity,
                    "خطا در ارتباط. اتصال اینترنت را بررسی کنید.", Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, on a null draft and on every caught error, so the caller's busy
                // state is always released.
                onFinished()
            }
        }
    }

    private fun updateCountLabel(label: TextView, boxes: List<CheckBox>, total: Int) {
        val selected = boxes.count { it.isChecked }
        // Shows the checked count out of the branch's total, for example "2 از 5".
        label.text = "$selected از $total"
    }

    private fun rememberChecked() {
        // Checkboxes are created branch-by-branch while the tree builds. A checked
        // listener can fire for earlier branches before the current branch's boxes
        // have been registered; saving that partial selection would lose later
        // branches. Persist only a complete view.
        if (branchCheckBoxes.size < branchServices.size) return
        // Stores the full selection as a set, so a name checked in two branches is kept once.
        form.checked = currentEnabled().toSet()
    }

    /** Collect checked child-service names across every branch. */
    private fun currentEnabled(): List<String> {
        val out = mutableListOf<String>()
        for ((branchId, boxes) in branchCheckBoxes) {
            val children = branchServices[branchId].orEmpty()
            // Box i is matched to child i of the same branch; the size bound skips any box that
            // has no matching child.
            boxes.forEachIndexed { i, box ->
                if (box.isChecked && i < children.size) out += children[i].name
            }
        }
        return out
    }

    private fun saveSelection() {
        val chosen = currentEnabled()
        // An empty selection is refused with a toast and nothing is passed to the form.
        if (chosen.isEmpty()) {
            Toast.makeText(this, "حداقل یک خدمت را فعال کنید", Toast.LENGTH_SHORT).show()
            return
        }
        // The activity closes only through the savedLive observer set up in onCreate, once the
        // form reports a successful save.
        form.save(chosen)
    }
}
