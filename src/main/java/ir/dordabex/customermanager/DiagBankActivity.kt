/*
 * Shows a searchable bank of diagnostic-vehicle records that merges rows from the local database
 * with records from a shared central bank. loadList observes a DAO LiveData for the current query,
 * and each emission stores lastLocal and calls renderList. renderList links local rows to central
 * records, lays central fields over the linked rows, and appends the remaining visible central
 * records as rows with negative ids. centralRecs starts from a local cache and is replaced after a
 * background pull, a vote or a suggestion, and each replacement re-renders the list. Tapping a row
 * opens a local menu (view, verify, reject, edit, delete) or a central menu (view, vote).
 */
package ir.dordabex.customermanager

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityDiagBankBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiagBankActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDiagBankBinding
    private lateinit var adapter: DiagVehicleAdapter
    /**
     * Holds the LiveData for the current query so its observer can be removed when the query
     * changes; otherwise results from an older query could keep overwriting the list.
     */
    private var currentSource: LiveData<List<DiagVehicle>>? = null

    /**
     * Toggled by the chip; when true, showItems keeps only local rows whose stored status is
     * PENDING.
     */
    private var pendingOnly = false
    /**
     * Remembered so that chip toggles, votes and central refreshes re-render with the same search
     * text.
     */
    private var lastQuery = ""
    /**
     * The latest unmodified DAO emission; original() looks rows up here, so status changes and
     * edits work on stored values and not on overlaid ones.
     */
    private var lastLocal: List<DiagVehicle> = emptyList()
    // رکوردهای دیاگ مشترک (دریافت شده از سرور)
    private var centralRecs: Map<String, CentralRules.Rec> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before inflating, so a missing feature finishes the activity without building
        // any views.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.DIAG_VEHICLES)) { finish(); return }
        binding = ActivityDiagBankBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "بانک دیاگ", true)
        title = "خودروهای شناسایی شده در دیاگ"

        adapter = DiagVehicleAdapter(emptyList()) { item -> showDetailDialog(item) }
        binding.recyclerViewDiag.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewDiag.adapter = adapter

        binding.editSearchDiag.addTextChangedListener(object : TextWatcher {
            // Every text change starts a new trimmed DAO query; a blank box goes back to getAll.
            override fun afterTextChanged(s: Editable?) = loadList(s?.toString()?.trim() ?: "")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        binding.fabAddDiagVehicle.setOnClickListener { showAddDialog() }

        binding.chipPendingFilter.setOnClickListener {
            pendingOnly = !pendingOnly
            loadList(lastQuery)
        }

        loadList("")
        // refreshCentral fills centralRecs from the cache right away; the network result
        // re-renders only when it arrives.
        refreshCentral() // همزمان با کش محلی، از سرور تازه می‌کشد
    }

    /**
     * Only a non-limited role counts as manager; managers alone get the verify, reject and delete
     * options.
     */
    private fun isManager(): Boolean = !RoleGuard.isLimited(this)

    // بانک دیاگ مرکزی: از سرور بکش و روی نمایش بیفکن. بدون لایسنس هیچ‌چیز
    private fun refreshCentral() {
        // Without a license centralRecs stays empty, so renderList shows only local rows and
        // currentLinks returns the stored links unchanged.
        if (!CentralClient.hasLicense(this)) return
        // Assigning the cache does not render by itself; the cached records appear on the next
        // renderList, for example when the DAO emits.
        centralRecs = CentralDiagStore.load(this) // کش محلی، نمایش فوری
        lifecycleScope.launch {
            // pullFresh runs on the IO dispatcher; a null result keeps the cached records and
            // skips the re-render.
            val fresh = withContext(Dispatchers.IO) { pullFresh() }
            if (fresh != null) {
                centralRecs = fresh
                renderList()
            }
        }
    }

    // ردیف↔رکورد مرکزی: پیوندهای ذخیره + تطبیق خودکار جدید
    private fun currentLinks(local: List<DiagVehicle>): Map<String, String> {
        // Stored links map a local syncId to a central record id, which is how withCentralOverlay
        // reads them.
        val stored = CentralDiagStore.links(this)
        if (centralRecs.isEmpty()) return stored
        // Only saved rows (id > 0) are offered for auto-linking, together with the already stored
        // links.
        val merged = CentralRules.autoLink(
            local.filter { it.id > 0 }
                .map { CentralRules.LocalRef(it.syncId, it.commonName, it.diagName, it.diagCode, it.diagDevice) },
            centralRecs.values, stored)
        // Writes only when auto-linking changed the map, so an ordinary render does not save
        // anything.
        if (merged != stored) CentralDiagStore.saveLinks(this, merged)
        return merged
    }

    // پوشِ اطلاعاتِ بانکیِ مرکزی روی ردیفِ دیاگِ مالک (فقط فیلدهایی که مرکزی مقدار دارد)
    private fun withCentralOverlay(local: List<DiagVehicle>, links: Map<String, String>): List<DiagVehicle> {
        // Rows with no link, no overlay or a blank overlay name stay as they are. Otherwise
        // commonName always comes from the overlay, and every other non-blank overlay field wins.
        // Example: local brand "X" with overlay brand "" keeps "X". Status changes only when
        // listStatus is non-null.
        return local.map { d ->
            val rec = links[d.syncId]?.let { centralRecs[it] }
            val o = CentralRules.overlay(rec)
            if (o == null || o.commonName.isBlank()) d else d.copy(
                brand = o.brand.ifBlank { d.brand },
                commonName = o.commonName,
                model = o.model.ifBlank { d.model },
                diagName = o.diagName.ifBlank { d.diagName },
                diagCode = o.diagCode.ifBlank { d.diagCode },
                diagDevice = o.diagDevice.ifBlank { d.diagDevice },
                status = o.listStatus ?: d.status
            )
        }
    }

    /**
     * Overlaid rows keep their local id, so matching by id recovers the stored row; central rows
     * and rows missing from lastLocal fall back to the item itself.
     */
    private fun original(item: DiagVehicle): DiagVehicle = lastLocal.find { it.id == item.id } ?: item

    // ردیف‌های مرکزیِ نمایان به رکوردِ نمایشی
    private fun centralAsVehicles(local: List<DiagVehicle>, query: String,
                                  links: Map<String, String>): List<DiagVehicle> {
        // Normalized keys of local rows, passed to visibleCentral together with the linked central
        // ids.
        val localKeys = local.map { CentralRules.normKey(it.commonName, it.diagName, it.diagCode, it.diagDevice) }.toSet()
        // Matching is a case-insensitive substring test over six fields; an empty query keeps
        // every visible central record.
        val q = query.trim().lowercase()
        val linkedLocalIds = local.map { it.syncId }.toSet()
        // Only links whose local syncId belongs to a row in the current local list are passed on.
        val linkedCentralIds = links.filterKeys { it in linkedLocalIds }.values.toSet()
        return CentralRules.visibleCentral(centralRecs.values, localKeys, linkedCentralIds).filter { r ->
            q.isEmpty() || listOf(r.commonName, r.brand, r.model, r.diagName, r.diagCode, r.diagDevice)
                .any { it.lowercase().contains(q) }
        }.mapIndexed { i, r ->
            DiagVehicle(
                id = -(i + 1L), brand = r.brand, commonName = r.commonName, model = r.model,
                diagName = r.diagName, diagCode = r.diagCode, diagDevice = r.diagDevice,
                description = r.description, sourceRef = "CENTRAL",
                status = CentralRules.listStatus(r.status),
                serverId = r.id, confirmCount = r.up,
                submittedBy = if (r.mine) "شما" else "یک تعمیرگاه",
                syncId = "central:" + r.id
            )
        }
    }

    private fun renderList() {
        // Links are computed once and shared by the overlay and the central rows; local rows come
        // first, central rows after them.
        val links = currentLinks(lastLocal)
        showItems(withCentralOverlay(lastLocal, links) +
            centralAsVehicles(lastLocal, lastQuery, links), lastQuery)
    }

    private fun loadList(query: String) {
        lastQuery = query
        val dao = AppDatabase.getInstance(application).diagVehicleDao()
        // Detaching the previous source first keeps exactly one observer feeding lastLocal.
        currentSource?.removeObservers(this)
        val source = if (query.isEmpty()) dao.getAll() else dao.search(query)
        currentSource = source
        source.observe(this) { list ->
            lastLocal = list
            renderList()
        }
    }

    private fun showItems(list: List<DiagVehicle>, query: String) {
        // Pending ids come from raw stored statuses, not overlaid ones. The filter also requires
        // id > 0, so central rows never pass it.
        val pendingIds = lastLocal.filter { it.status == DiagRecordStatus.PENDING.name }.map { it.id }.toSet()
        val pendingCount = CentralRules.pendingLocalCount(lastLocal.map { it.status })
        val filtered = if (pendingOnly) list.filter { it.id > 0 && it.id in pendingIds } else list
        adapter.updateList(filtered)
        binding.textDiagEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // The pending filter label takes priority over the search label; counts are shown in
        // Persian digits.
        binding.textResultCount.text = when {
            pendingOnly -> "${PersianDateUtils.toPersianDigits(filtered.size.toString())} رکورد در انتظار بررسی"
            query.isEmpty() -> "${PersianDateUtils.toPersianDigits(filtered.size.toString())} خودرو در بانک"
            else -> "${PersianDateUtils.toPersianDigits(filtered.size.toString())} نتیجه یافت شد"
        }
        updatePendingChip(pendingCount)
    }

    // نشان بالای لیست: شمار رکوردهای محلی در انتظار بررسی، یا «نمایش همه» در حالت فیلتر
    private fun updatePendingChip(pendingCount: Int) {
        // The chip hides only when nothing is pending and the filter is off. While filtering it
        // stays visible as "show all", so the user can leave the filter even after the count drops
        // to zero.
        if (pendingCount == 0 && !pendingOnly) {
            binding.chipPendingFilter.visibility = View.GONE
            return
        }
        binding.chipPendingFilter.visibility = View.VISIBLE
        val label = if (pendingOnly) "نمایش همه" else "${PersianDateUtils.toPersianDigits(pendingCount.toString())} در انتظار بررسی"
        StatusStyle.apply(binding.chipPendingFilter,
            StatusStyle.Style(label, R.color.st_in_progress, R.color.st_in_progress_bg))
    }

    private fun showDetailDialog(shownItem: DiagVehicle) {
        // ردیف‌های بانک مرکزی رفتارِ متفاوت دارند
        if (shownItem.id < 0 && shownItem.serverId.isNotEmpty()) {
            showCentralDialog(shownItem)
            return
        }
        val item = original(shownItem)
        // An unknown or malformed status string is treated as PENDING.
        val status = runCatching { DiagRecordStatus.valueOf(item.status) }.getOrDefault(DiagRecordStatus.PENDING)
        val opts = mutableListOf("مشاهده جزئیات")
        // Verify is hidden when the record is already VERIFIED, and reject when it is already
        // REJECTED.
        if (isManager()) {
            if (status != DiagRecordStatus.VERIFIED) opts.add("تأیید برای استفاده\u200cی همین تعمیرگاه")
            if (status != DiagRecordStatus.REJECTED) opts.add("رد کردن")
        }
        opts.add("ویرایش رکورد")
        if (isManager()) opts.add("حذف رکورد")
        opts.add("بستن")
        // Choices are matched by their exact label text, so every label in opts must stay
        // identical to its branch in the when; "close" has no branch and does nothing.
        GlassDialog.showSingleSelect(this, item.commonName, opts, "جستجو...") { choice ->
            when (choice) {
                "مشاهده جزئیات" -> showRecordDetails(shownItem, status)
                "تأیید برای استفاده\u200cی همین تعمیرگاه" -> setStatus(item, DiagRecordStatus.VERIFIED)
                "رد کردن" -> setStatus(item, DiagRecordStatus.REJECTED)
                "ویرایش رکورد" -> showAddDialog(item)
                "حذف رکورد" -> ConfirmDialogHelper.confirmDelete(this, "این رکورد از بانک حذف شود؟", onConfirmed = DeleteVehicleAction(this, item))
            }
        }
    }

    private fun showCentralDialog(item: DiagVehicle) {
        // If the record has left centralRecs, for example after a fresh pull, the tap does
        // nothing.
        val rec = centralRecs[item.serverId] ?: return
        val opts = mutableListOf("مشاهده جزئیات")
        // The two vote options appear only when canVote allows them for this record.
        if (CentralRules.canVote(rec)) {
            opts.add("امتحان کردم؛ درست بود")
            opts.add("امتحان کردم؛ درست نبود")
        }
        opts.add("بستن")
        GlassDialog.showSingleSelect(this, item.commonName, opts, "جستجو...") { choice ->
            when (choice) {
                "مشاهده جزئیات" -> {
                    val details = mutableListOf<String>()
                    details.add("کد شناسایی در دیاگ: " + item.diagCode)
                    // The diag name is listed only when it differs from the code, which is always
                    // listed first.
                    if (item.diagName.isNotEmpty() && item.diagName != item.diagCode) details.add("نام در دیاگ: " + item.diagName)
                    if (item.diagDevice.isNotEmpty()) details.add("دستگاه: " + item.diagDevice)
                    if (item.brand.isNotEmpty()) details.add("برند: " + item.brand)
                    if (item.model.isNotEmpty()) details.add("مدل: " + item.model)
                    if (item.description.isNotEmpty()) details.add("توضیحات: " + item.description)
                    details.add("وضعیت: " + CentralRules.label(rec.status, rec.mine))
                    details.add("تأیید: " + PersianDateUtils.toPersianDigits(rec.up.toString()) + "   رد\u0651: " + PersianDateUtils.toPersianDigits(rec.down.toString()))
                    // "UP" reads as correct; any other non-null vote reads as not correct.
                    if (rec.myVote != null) details.add("رأی شما: " + (if (rec.myVote == "UP") "درست بود" else "درست نبود"))
                    // Any status other than VERIFIED adds a warning to check the record with your
                    // own device before relying on it.
                    if (rec.status != "VERIFIED") details.add("\nاین رکورد را تعمیرگاه\u200cها پیشنهاد داده\u200cاند و هنوز تأیید رسمی نشده است. پیش از اتکا، با دستگاه خودتان بسنجید.")
                    GlassDialog.showMessage(this, item.commonName, details.joinToString("\n"))
                }
                "امتحان کردم؛ درست بود" -> castVote(rec, true)
                "امتحان کردم؛ درست نبود" -> castVote(rec, false)
            }
        }
    }

    private fun castVote(rec: CentralRules.Rec, up: Boolean) {
        lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { voteErrorText(rec, up) }
            // voteErrorText returns null on success; only then is the central cache reloaded and
            // the list re-rendered. The toast shows either the error text or the thanks.
            if (err == null) { centralRecs = CentralDiagStore.load(this@DiagBankActivity); renderList() }
            Toast.makeText(this@DiagBankActivity, err ?: "رأی شما ثبت شد؛ سپاس", Toast.LENGTH_LONG).show()
        }
    }

    // پیشنهادِ ردیفِ محلی به بانک مرکزی
    internal fun suggestToCentral(v: DiagVehicle) {
        if (!CentralClient.hasLicense(this)) return
        // The application context is captured for the IO work instead of the activity.
        val appCtx = applicationContext
        lifecycleScope.launch {
            val msg = withContext(Dispatchers.IO) { suggestMessage(appCtx, v) }
            // The cache is reloaded and the list re-rendered whatever the outcome, and
            // suggestMessage supplies the toast text.
            centralRecs = CentralDiagStore.load(appCtx)
            renderList()
            Toast.makeText(this@DiagBankActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Matching uses the trimmed upper-case value: PRACTICAL and WEB are substring tests, LEGACY
     * and PDF exact ones. PRACTICAL is checked first, so "practical_web" gets the practical label.
     * Unknown values are returned as written.
     */
    private fun sourceLabel(raw: String): String {
        val up = raw.trim().uppercase()
        return when {
            up.isEmpty() -> ""
            up.contains("PRACTICAL") -> "آزموده\u200cشده در عمل"
            up.contains("WEB") -> "برگرفته از منبع اینترنتی"
            up == "LEGACY" -> "داده اولیه برنامه"
            up == "PDF" -> "برگرفته از دفترچه دستگاه"
            else -> raw
        }
    }

    private fun showRecordDetails(item: DiagVehicle, status: DiagRecordStatus) {
        val d = mutableListOf<String>()
        d.add("کد شناسایی در دیاگ: " + item.diagCode)
        if (item.diagName.isNotEmpty() && item.diagName != item.diagCode) d.add("نام در دیاگ: " + item.diagName)
        if (item.diagDevice.isNotEmpty()) d.add("دستگاه: " + item.diagDevice)
        if (item.brand.isNotEmpty()) d.add("برند: " + item.brand)
        if (item.model.isNotEmpty()) d.add("مدل: " + item.model)
        if (item.description.isNotEmpty()) d.add("توضیحات: " + item.description)
        d.add("وضعیت: " + status.label)
        if (item.submittedBy.isNotEmpty()) d.add("ثبت\u200cکننده: " + item.submittedBy)
        // Links are looked up with the stored row's syncId, because overlaid rows keep the same
        // syncId.
        val linkedId = CentralDiagStore.links(this)[original(item).syncId]
        if (linkedId != null) centralRecs[linkedId]?.let { r ->
            d.add("در بانک مرکزی: " + CentralRules.label(r.status, r.mine))
            // When the linked central name differs from the stored local name, the note shows the
            // name the user registered.
            if (r.commonName != original(item).commonName) d.add(
                "نام اصلاح\u200cشده توسط آسا اپ (نام ثبت\u200cشده\u200cی شما: ${original(item).commonName})")
        }
        val src = sourceLabel(item.sourceRef); if (src.isNotEmpty()) d.add("منبع: " + src)
        GlassDialog.showMessage(this, item.commonName, d.joinToString("\n"))
    }

    private fun setStatus(item: DiagVehicle, newStatus: DiagRecordStatus) {
        lifecycleScope.launch {
            val dao = AppDatabase.getInstance(application).diagVehicleDao()
            // The row is written with its new status and a fresh updatedAt; the other fields come
            // from the stored row, not the overlay.
            dao.update(item.copy(status = newStatus.name, updatedAt = System.currentTimeMillis()))
            Toast.makeText(
                this@DiagBankActivity,
                if (newStatus == DiagRecordStatus.VERIFIED) "رکورد برای همین تعمیرگاه تأیید شد" else "رکورد رد شد",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showAddDialog(existing: DiagVehicle? = null) {
        // Padding is in dp scaled by density: 20dp at density 2.0 gives 40px.
        val d = resources.displayMetrics.density
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (10 * d).toInt(), (20 * d).toInt(), 0)
        }
        fun addField(hint: String, value: String): EditText {
            val et = EditText(this).apply { this.hint = hint; setText(value); setSingleLine() }
            form.addView(et); return et
        }
        // With existing null every field starts empty (add mode); otherwise the fields are
        // prefilled for editing.
        val etBrand = addField("برند", existing?.brand ?: "")
        val etModel = addField("مدل", existing?.model ?: "")
        val etName  = addField("نام رایج خودرو *", existing?.commonName ?: "")
        val etDevice = addField("دستگاه دیاگ (لانچ / تین\u200cکار)", existing?.diagDevice ?: "")
        val etDiagName = addField("نام شناسایی در دیاگ", existing?.diagName ?: "")
        val etDiagCode = addField("کد شناسایی در دیاگ *", existing?.diagCode ?: "")
        // Description is the only multi-line field (2 lines); the fields from addField are
        // single-line.
        val etDesc  = EditText(this).apply {
            hint = "توضیحات"
            setText(existing?.description ?: "")
            setLines(2)
            form.addView(this)
        }
        TextView(this).apply {
            // The explanation depends on the mode: adding mentions the central suggestion, and
            // editing warns that the status returns to pending.
            text = if (existing == null)
                "رکورد در بانک شما ذخیره می\u200cشود و برای بررسی به بانک مرکزی هم پیشنهاد می\u200cشود؛ دیگران آن را با برچسب «تأییدنشده» می\u200cبینند و پس از تأیید چند تعمیرگاه، «تأییدشده» می\u200cشود. نام شما نمایش داده نمی\u200cشود."
            else
                "با ویرایش، وضعیت رکورد به «در انتظار بررسی» بازمی\u200cگردد و دوباره نیاز به تأیید مدیر دارد."
            textSize = 11.5f
            setPadding(0, (10 * d).toInt(), 0, 0)
            setTextColor(ContextCompat.getColor(this@DiagBankActivity, R.color.asa_text_secondary))
            form.addView(this)
        }
        GlassDialog.showCustom(this,
            if (existing == null) "افزودن خودرو به بانک" else "ویرایش رکورد",
            NestedScrollView(this).apply { addView(form) },
            if (existing == null) "ثبت" else "ذخیره تغییرات",
            "انصراف"
        ) {
            // On the positive button an AddVehicleCheck is built from the form fields and the
            // existing record, then invoked at once.
            AddVehicleCheck(
                etName, etDiagCode, this, existing,
                etBrand, etModel, etDiagName, etDevice, etDesc
            )()
        }
    }
}
