package ir.dordabex.customermanager

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityAddEditVehicleBinding
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AddEditVehicleActivity : AppCompatActivity() {

    lateinit var binding: ActivityAddEditVehicleBinding
    lateinit var viewModel: CustomerViewModel
    /** ViewModel فرم؛ وضعیت فرم را در بازسازی صفحه حفظ می‌کند. */
    val form: VehicleFormViewModel by viewModels()

    private var customerId: Long = 0L
    private var vehicleId: Long = 0L
    /** مدل انتخاب‌شده؛ منبع حقیقت در [form]. */
    var selectedModel: String
        get() = form.selectedModel
        set(value) { form.selectedModel = value }

    /** خودروی موجود در حالت ویرایش */
    private var existingVehicle: Vehicle? = null
    /** مدل‌های سفارشی به‌همراه پیش‌فرض‌ها */
    var modelOptions: List<String> = emptyList()

    /** کار بررسی زندهٔ تکراری بودن پلاک */
    private var plateCheckJob: Job? = null

    // ---------- جریان «افزودن مشتری + خودرو» ----------
    /** مشتریِ در حال ثبت (فقط وقتی از صفحهٔ مشتری تازه می‌آید پر است) */
    private var draft: Customer? = null
    /** آیا از جریان جادوگر (دو مرحله‌ای) آمده‌ایم؟ */
    private var wizard: Boolean = false
    /** مرحلهٔ پس از ثبت (از extra «after_create») */
    private var after: NextStepRules.After? = null
    private var nextStepDialog: Dialog? = null
    /** دیالوگ تصمیم برای تداخل تکراری */
    private var clashDialog: Dialog? = null
    /** برگشت به فرم فراخواننده: خودروی تازه را برگردان (بدون دیالوگ مرحلهٔ بعد). */
    private var returnToForm: Boolean = false
    /** آیا لیست حرف پلاک را کاربر خودش باز کرده است؟ */
    private var letterListOpenedByUser = false
    /** آیا حرکت خودکار فوکوس بین فیلدهای پلاک فعال است؟ */
    var plateAutoMove: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // اگر اکتیویتی در حال بسته شدن است، ادامه نده.
        if (isFinishing) return
        binding = ActivityAddEditVehicleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        TopBar.install(this, "خودرو", true)
        setTitle("خودرو")

        viewModel = ViewModelProvider(this).get(CustomerViewModel::class.java)
        customerId = intent.getLongExtra("customer_id", 0L)
        vehicleId = intent.getLongExtra("vehicle_id", 0L)
        draft = CustomerDraft.from(intent)
        wizard = intent.getBooleanExtra("wizard", false)
        returnToForm = intent.getBooleanExtra(EXTRA_RETURN_VEHICLE, false)
        after = NextStepRules.parse(intent.getStringExtra("after_create"))
        // پیش‌پرکردن فقط وقتی فرم تازه است؛ پس از بازسازی، وضعیت فعلی حفظ می‌شود.
        val isFreshEntry = FormStateRules.shouldPrefill(savedInstanceState != null)

        // ── برچسب‌ها/پیش‌فرض مخصوص جریان «افزودن مشتری + خودرو» ──
        if (draft != null) {
            setTitle("خودروی مشتری تازه")
            binding.buttonSave.text = "ثبت مشتری و خودرو"
        }

        // ---------- مدل با انتخاب‌گر قابل جستجو ----------
        modelOptions = VehicleOptionsPrefs.getAllModels(this)
        // selectedModel comes from the form ViewModel, so after recreation the button shows the
        // earlier choice.
        updateModelButton()

        // اگر قبلاً «سایر» انتخاب شده، فیلد مدل سفارشی را نشان بده
        binding.layoutCustomModel.visibility =
            if (selectedModel == "سایر") View.VISIBLE else View.GONE

        binding.buttonSelectModel.setOnClickListener {
            VehicleModelPickerHelper.show(this, modelOptions, "مثلا: 206 یا تیگو", onSelected = ModelPickHandler(this))
        }

        // ---------- Spinner حرف پلاک ----------
        val letters = resources.getStringArray(R.array.plate_letters)
        binding.spinnerPlateLetter.adapter = ArrayAdapter(
            this, R.layout.item_plate_letter, letters
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // ---------- سال ----------
        setupYearSpinner(true) // پیش‌فرض شمسی
        // با تغییر نوع تقویم، لیست سال‌ها بازسازی می‌شود
        binding.radioGroupYearType.setOnCheckedChangeListener { _, checkedId ->
            val isShamsi = checkedId == binding.radioYearShamsi.id
            setupYearSpinner(isShamsi)
        }

        // ---------- پلاک: پیش‌نمایش + بررسی تکراری ----------
        val plateWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { updatePlatePreview() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        binding.editPlateTwoDigit.addTextChangedListener(plateWatcher)
        binding.editPlateThreeDigit.addTextChangedListener(plateWatcher)
        binding.editPlateCity.addTextChangedListener(plateWatcher)
        // Auto-move stays off after a recreation, because restoring the plate fields fires the
        // watchers below with full-length text and would jump focus or open the letter list.
        // onRestoreInstanceState turns it back on once the views hold their restored text.
        plateAutoMove = savedInstanceState == null
        // لمس کاربر روی لیست حرف را علامت بزن
        binding.spinnerPlateLetter.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) letterListOpenedByUser = true
            false
        }
        // Every selection refreshes the preview and duplicate check, then decides the next focus
        // step.
        binding.spinnerPlateLetter.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?, position: Int, id: Long
                ) {
                    updatePlatePreview()
                    val move = PlateFocusRules.afterLetter(letterListOpenedByUser)
                    // The flag is read and reset on each selection. Selections not started by a
                    // touch, such as the first layout pass or setSelection, reach afterLetter with
                    // false.
                    letterListOpenedByUser = false
                    applyPlateMove(move)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        // حرکت خودکار فوکوس بین فیلدهای پلاک
        // Only the field that has focus may move focus on. Programmatic setText on an unfocused
        // field, as in the edit prefill, therefore never jumps.
        fun autoMoveWatcher(field: PlateFocusRules.Field, target: EditText): TextWatcher =
            PlateAutoMoveWatcher(this, field, target)

        binding.editPlateTwoDigit.addTextChangedListener(autoMoveWatcher(
            PlateFocusRules.Field.TWO_DIGIT, binding.editPlateTwoDigit))
        binding.editPlateThreeDigit.addTextChangedListener(autoMoveWatcher(
            PlateFocusRules.Field.THREE_DIGIT, binding.editPlateThreeDigit))
        binding.editPlateCity.addTextChangedListener(autoMoveWatcher(
            PlateFocusRules.Field.CITY, binding.editPlateCity))

        // ---------- حالت ویرایش: پرکردن داده‌های خودرو ----------
        if (vehicleId != 0L) {
            setTitle("ویرایش خودرو")
            // نقش محدود دکمهٔ حذف را نمی‌بیند
            val deleteAllowed = !RoleGuard.isLimited(this)
            binding.buttonDelete.visibility = if (deleteAllowed) View.VISIBLE else View.GONE

            // خواندن خودرو از پایگاه داده
            lifecycleScope.launch {
                val dao = AppDatabase.getInstance(application).vehicleDao()
                val vehicle = dao.getById(vehicleId)
                existingVehicle = vehicle
                // فقط در ساخت اول فرم را پر کن؛ پس از بازسازی، وضعیت فعلی حفظ می‌شود.
                if (!isFreshEntry) {
                    updateModelButton()
                    return@launch
                }
                // With no row the form stays empty and the delete click does nothing.
                if (vehicle == null) return@launch

                // A stored model missing from the options is shown as "سایر" with its text in the
                // custom field. An empty model leaves the selection untouched.
                val inOptions = modelOptions.contains(vehicle.model)
                if (inOptions) {
                    selectedModel = vehicle.model
                } else if (vehicle.model.isNotEmpty()) {
                    selectedModel = "سایر"
                    binding.layoutCustomModel.visibility = View.VISIBLE
                    binding.editCustomModel.setText(vehicle.model)
                }
                updateModelButton()

                binding.editNote.setText(vehicle.note)

                // سال و نوع تقویم
                if (vehicle.year > 0) {
                    val yearRadio = if (vehicle.yearIsShamsi) binding.radioYearShamsi
                                    else binding.radioYearMiladi
                    // check() may fire the radio listener, which rebuilds the list without a
                    // selection. The rebuild with the stored year must therefore come after it.
                    binding.radioGroupYearType.check(yearRadio.id)
                    setupYearSpinner(vehicle.yearIsShamsi, vehicle.year)
                }

                // اطلاعات شناسهٔ خودرو و وضعیت چاپ QR
                binding.cardVehicleQr.visibility = View.VISIBLE
                binding.textVehicleUid.text = "Vehicle UID: ${vehicle.vehicleUid.ifEmpty { "—" }}"
                binding.textQrStatus.text =
                    "QR Status: ${if (vehicle.qrPrinted) "Printed" else "Not Printed"}"

                // parse پلاک و پر کردن Spinner متناظر
                val parts = PlateHelper.parse(vehicle.plateNumber)
                // حرکت خودکار هنگام پرکردن فیلدها موقتاً خاموش است
                plateAutoMove = false
                binding.editPlateTwoDigit.setText(parts.twoDigit)
                binding.editPlateThreeDigit.setText(parts.threeDigit)
                binding.editPlateCity.setText(parts.cityCode)
                // تطبیق حرف پلاک
                val idx = letters.indexOf(parts.letter)
                // A letter missing from R.array.plate_letters leaves the spinner at its current
                // item.
                if (idx >= 0) binding.spinnerPlateLetter.setSelection(idx)
                plateAutoMove = true

                updatePlatePreview()
            }
        }

        // ---------- ذخیره ----------
        binding.buttonSave.setOnClickListener { saveVehicle() }

        // ---------- حذف ----------
        binding.buttonDelete.setOnClickListener {
            // Delete does nothing until the vehicle has been loaded.
            val vehicle = existingVehicle ?: return@setOnClickListener
            ConfirmDialogHelper.confirmDelete(
                this,
                "آیا از حذف این خودرو اطمینان دارید؟\nتمام سوابق خدمات آن هم حذف خواهند شد.",
                onConfirmed = VehicleDeleteAction(this, vehicle)
            )
        }

        observeForm()
    }

    /** ساخت لیست سال‌ها (شمسی از ۱۳۷۰، میلادی از ۱۹۹۰) و انتخاب سال داده‌شده. */
    private fun setupYearSpinner(isShamsi: Boolean, selectYear: Int? = null) {
        // The list runs from the current year down, so index 0, the default selection, is this
        // year. For example, Gregorian 2024 gives 2024..1990, 35 entries, with 2020 at index 4.
        val yearsList = if (isShamsi) {
            // The Shamsi year is taken from the full date, not just the Gregorian year, because it
            // changes part-way through the Gregorian year.
            val today = PersianDateUtils.gregorianToJalali(
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH) + 1,
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            )
            (1370..today.year).toList().reversed() // از امسال تا ۱۳۷۰
        } else {
            val thisYear = Calendar.getInstance().get(Calendar.YEAR)
            (1990..thisYear).toList().reversed() // از امسال تا 1990 میلادی
        }

        val yearsStr = yearsList.map { it.toString() }
        binding.spinnerYear.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, yearsStr
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        if (selectYear != null) {
            val index = yearsList.indexOf(selectYear)
            // A year outside the list leaves the first entry, the current year, selected.
            if (index >= 0) {
                binding.spinnerYear.setSelection(index)
            }
        }
    }

    /** حرکت فوکوس به فیلد بعدی پلاک. */
    fun applyPlateMove(move: PlateFocusRules.Move) {
        when (move) {
            PlateFocusRules.Move.OPEN_LETTER_LIST -> {
                binding.spinnerPlateLetter.requestFocus()
                // Posted so the click runs after the focus change. The flag is set first so the
                // selection that follows counts as the user's own. A failing performClick is
                // ignored.
                binding.spinnerPlateLetter.post {
                    if (isFinishing || isDestroyed || !hasWindowFocus()) return@post
                    letterListOpenedByUser = true
                    runCatching { binding.spinnerPlateLetter.performClick() }
                }
            }
            PlateFocusRules.Move.FOCUS_THREE_DIGIT -> {
                binding.editPlateThreeDigit.requestFocus()
                showKeyboard(binding.editPlateThreeDigit)
            }
            PlateFocusRules.Move.FOCUS_CITY -> binding.editPlateCity.requestFocus()
            // Focus is cleared before hiding so the keyboard is not reopened for the city field.
            PlateFocusRules.Move.CLOSE_KEYBOARD -> { binding.editPlateCity.clearFocus(); hideKeyboard() }
            else -> {}
        }
    }

    /** پس از بازیابی وضعیت، حرکت خودکار دوباره فعال می‌شود. */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Set the flag only after super, which restores the EditText contents and fires the
        // watchers while auto-move is still off.
        super.onRestoreInstanceState(savedInstanceState)
        plateAutoMove = true
    }

    /** نمایش کیبورد برای فیلد داده‌شده. */
    @Suppress("DEPRECATION")
    private fun showKeyboard(target: View) {
        // Posted so the keyboard is requested after requestFocus has taken effect.
        target.post {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    @Suppress("DEPRECATION")
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    /** بررسی اعتبار پلاک — خالی مجاز؛ ناقص رد می‌شود. */
    private fun validatePlate(): Boolean {
        val TwoDigit = binding.editPlateTwoDigit.text.toString().trim()
        val ThreeDigit = binding.editPlateThreeDigit.text.toString().trim()
        val city = binding.editPlateCity.text.toString().trim()
        val letter = binding.spinnerPlateLetter.selectedItem?.toString() ?: ""

        // A plate is optional. With all three text parts empty it passes whatever letter is
        // selected.
        if (TwoDigit.isEmpty() && ThreeDigit.isEmpty() && city.isEmpty()) return true
        if (TwoDigit.length != 2) {
            Toast.makeText(this, "بخش دو رقمی پلاک باید دقیقاً ۲ رقم باشد", Toast.LENGTH_SHORT).show()
            binding.editPlateTwoDigit.requestFocus()
            return false
        }
        // The letter is empty only when the spinner has no selected item or that item's text is
        // empty.
        if (letter.isEmpty()) {
            Toast.makeText(this, "حرف پلاک را انتخاب کنید", Toast.LENGTH_SHORT).show()
            return false
        }
        if (ThreeDigit.length != 3) {
            Toast.makeText(this, "بخش سه رقمی پلاک باید دقیقاً ۳ رقم باشد", Toast.LENGTH_SHORT).show()
            binding.editPlateThreeDigit.requestFocus()
            return false
        }
        if (city.length != 2) {
            Toast.makeText(this, "کد شهر پلاک باید دقیقاً ۲ رقم باشد", Toast.LENGTH_SHORT).show()
            binding.editPlateCity.requestFocus()
            return false
        }
        return true
    }

    fun updateModelButton() {
        binding.buttonSelectModel.text = if (selectedModel.isEmpty())
            "انتخاب مدل خودرو (قابل جستجو)" else selectedModel
    }

    /** بررسی زندهٔ تکراری بودن پلاک و نمایش هشدار. */
    private fun checkPlateLive() {
        // The previous lookup is cancelled so a slower, older result cannot overwrite the warning
        // for newer input.
        plateCheckJob?.cancel()
        val plate = currentPlate()
        // No lookup is made for an incomplete plate, since currentPlate returns "" for it, or for
        // one with no digits after normalising.
        if (plate.isEmpty() || DuplicateRules.normalizePlate(plate).none { it.isDigit() }) {
            binding.textPlateWarning.visibility = View.GONE
            return
        }
        plateCheckJob = lifecycleScope.launch {
            val clash = form.plateClash(plate, vehicleId)
            if (clash == null) {
                binding.textPlateWarning.visibility = View.GONE
            } else {
                val ownerText = listOf(clash.first.model, clash.second)
                    .filter { it.isNotBlank() }.joinToString(" — ")
                binding.textPlateWarning.text =
                    "این پلاک پیش\u200cتر برای «$ownerText» ثبت شده است؛ ذخیره نمی\u200cشود."
                binding.textPlateWarning.visibility = View.VISIBLE
                // لمس هشدار، گزینه‌های خودروی صاحب پلاک را باز می‌کند
                binding.textPlateWarning.append(
                    " برای باز کردن پذیرش یا نوبتِ همان خودرو همین\u200cجا را لمس کنید.")
                binding.textPlateWarning.setOnClickListener {
                    showPlateOwnerActions(clash.first, clash.second)
                }
            }
        }
    }

    /** پلاک کامل برای بررسی تکرار؛ اگر ناقص باشد رشتهٔ خالی. */
    private fun currentPlate(): String {
        val TwoDigit = binding.editPlateTwoDigit.text.toString().trim()
        val ThreeDigit = binding.editPlateThreeDigit.text.toString().trim()
        val city = binding.editPlateCity.text.toString().trim()
        // Full lengths are required, 2, 3 and 2 digits. A partly typed plate yields "" and skips
        // the duplicate lookup.
        if (TwoDigit.length != 2 || ThreeDigit.length != 3 || city.length != 2) return ""
        val letter = binding.spinnerPlateLetter.selectedItem?.toString() ?: ""
        return PlateHelper.build(TwoDigit, letter, ThreeDigit, city)
    }

    /** به‌روزرسانی پیش‌نمایش پلاک و بررسی تکرار. */
    private fun updatePlatePreview() {
        val TwoDigit = binding.editPlateTwoDigit.text.toString()
        val letter = binding.spinnerPlateLetter.selectedItem?.toString() ?: ""
        val ThreeDigit = binding.editPlateThreeDigit.text.toString()
        val city = binding.editPlateCity.text.toString()
        // Untrimmed parts are used here, for display only. saveVehicle and currentPlate trim.
        val plate = PlateHelper.build(TwoDigit, letter, ThreeDigit, city)
        binding.textPlatePreview.text =
            if (plate.isEmpty()) "ایران" else PlateHelper.displayWithIran(plate)
        checkPlateLive()
    }

    /** اعتبارسنجی و ذخیرهٔ خودرو. */
    fun saveVehicle() {
        if (!validatePlate()) return
        var model = selectedModel
        if (model.isEmpty()) {
            Toast.makeText(this, "مدل خودرو را انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }
        if (model == "سایر") {
            model = binding.editCustomModel.text.toString().trim()
            if (model.isEmpty()) {
                Toast.makeText(this, "مدل خودرو را وارد کنید", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // ذخیرهٔ بدون اتصال در صورت لزوم مسدود می‌شود و فرم حفظ می‌ماند.
        if (FormStateRules.blockSaveOffline(RoleGuard.isLimited(this),
                RoleGuard.isOnline(this))) {
            Toast.makeText(this, "برای ثبت اطلاعات اتصال اینترنت لازم است؛ فرم نگه داشته شد",
                Toast.LENGTH_LONG).show()
            return
        }
        // جلوگیری از ذخیرهٔ تکراری با کلیک‌های پشت‌سرهم
        if (!form.gate.begin()) return
        // مدل‌های سفارشی را ذخیره کن تا در گزینه‌ها بماند
        if (selectedModel == "سایر") {
            VehicleOptionsPrefs.addCustomModel(this, model)
        }
        val note = binding.editNote.text.toString().trim()
        val isShamsi = binding.radioGroupYearType.checkedRadioButtonId == binding.radioYearShamsi.id
        // A missing or non-numeric selection saves year 0.
        val year = (binding.spinnerYear.selectedItem as? String)?.toIntOrNull() ?: 0
        val twoDigit = binding.editPlateTwoDigit.text.toString().trim()
        val letter = binding.spinnerPlateLetter.selectedItem?.toString() ?: ""
        val threeDigit = binding.editPlateThreeDigit.text.toString().trim()
        val city = binding.editPlateCity.text.toString().trim()
        val plateNumber = PlateHelper.build(twoDigit, letter, threeDigit, city)
        // رکورد جدید رنگ خالی می‌گیرد، ویرایش مقدار قدیمی را حفظ می‌کند.
        val vColor = existingVehicle?.color ?: ""

        // For a new record, id is 0 and the copied fields fall back to their defaults.
        val vehicle = Vehicle(
            id = vehicleId,
            customerId = customerId,
            model = model,
            color = vColor,
            plateNumber = plateNumber,
            note = note,
            year = year,
            yearIsShamsi = isShamsi,
            // کیلومتر فعلی از رکورد موجود حفظ می‌شود
            currentMileage = existingVehicle?.currentMileage ?: 0L,
            vehicleUid = existingVehicle?.vehicleUid ?: "",
            qrCodeValue = existingVehicle?.qrCodeValue ?: "",
            qrPrinted = existingVehicle?.qrPrinted ?: false,
            qrPrintedDate = existingVehicle?.qrPrintedDate,
            qrVersion = existingVehicle?.qrVersion ?: 1,
            // ویرایش شناسهٔ قدیمی را حفظ می‌کند؛ رکورد جدید شناسهٔ تازه می‌گیرد.
            syncId = existingVehicle?.syncId ?: UUID.randomUUID().toString()
        )

        // The draft customer is sent only when creating. Editing never creates a customer.
        form.save(vehicle, draft = if (vehicleId == 0L) draft else null)
    }

    /** ناظر رویدادهای فرم: ویرایش، ساخت و تداخل تکراری. */
    private fun observeForm() {
        // The screen closes only when the update reports true.
        form.updatedLive.observe(this) { done -> if (done) finish() }
        form.createdLive.observe(this) { newId ->
            if (newId <= 0L) return@observe
            when {
                // برگشت به فرم فراخواننده: فقط id خودروی تازه را برگردان و ببند
                returnToForm -> {
                    // Cleared before finishing so the next-step dialog is not reopened for this
                    // creation.
                    form.nextStepOpen = false
                    setResult(Activity.RESULT_OK, Intent()
                        .putExtra(EXTRA_NEW_VEHICLE_ID, newId))
                    finish()
                }
                // دیالوگ مرحلهٔ بعد فقط وقتی باز بودن آن در فرم ثبت شده باشد
                form.nextStepOpen && nextStepDialog == null ->
                    showNextStep(form.createdCustomerId, newId)
            }
        }
        form.clashLive.observe(this) { mode ->
            if (mode.isNotEmpty() && clashDialog == null) showClash(mode)
        }
    }

    /**
     * مرحلهٔ بعد پس از ثبت:
     *  • «هر بار بپرس» → دیالوگ؛
     *  • فرم مستقیم → مرحلهٔ بعد بی‌دیالوگ.
     */
    private fun showNextStep(savedCustomerId: Long, savedVehicleId: Long) {
        val mode = after
        // A null mode always shows the dialog. Otherwise the form opens directly when askNextStep
        // says not to ask.
        if (!NextStepRules.askNextStep(mode) && mode != null) {
            NextStepDialog.openForm(this, mode, savedCustomerId, savedVehicleId)
            form.nextStepOpen = false
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        nextStepDialog = NextStepDialog.show(
            this, savedCustomerId, savedVehicleId,
            onLater = {
                if (wizard || draft != null) {
                    startActivity(Intent(this, CustomerDetailActivity::class.java)
                        .putExtra("customer_id", savedCustomerId))
                }
            }
        ) {
            // The closing callback clears both flags before finishing, so the dialog is not shown
            // again.
            form.nextStepOpen = false
            nextStepDialog = null
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /** گزینه‌های خودروی صاحب پلاک تکراری: پذیرش، نوبت یا مشاهدهٔ پرونده. */
    private fun showPlateOwnerActions(
        owner: DuplicateRules.PlateOwner, ownerName: String) {
        val reception = "ثبت پذیرش برای این خودرو"
        val appointment = "ثبت نوبت برای این خودرو"
        GlassDialog.showSingleSelect(this,
            "این پلاک برای «$ownerName» ثبت شده است",
            listOf(
                reception,
                appointment,
                "مشاهده پرونده"),
            cancelable = false,
            onSelected = PlateOwnerPickHandler(reception, this, owner, appointment))
    }

    /** دیالوگ تصمیم پس از تداخل تکراری. */
    private fun showClash(mode: String) {
        // This is the clashing customer from the ViewModel, not this screen's customerId field.
        val customerId = form.clashCustomerId
        val name = form.clashText
        // "PLATE" is a plate clash. Any other non-empty mode is treated as a phone-number clash.
        if (mode == "PLATE") {
            val d = GlassDialog.showConfirm(
                this,
                "پلاک تکراری",
                "این پلاک پیش\u200cتر برای «$name» ثبت شده است و دو خودرو نمی\u200cتوانند پلاک یکسان داشته باشند. پلاک را اصلاح کنید یا پرونده\u200cی همان خودرو را ببینید.",
                "مشاهده پرونده",
                "اصلاح پلاک") {
                startActivity(Intent(this, CustomerDetailActivity::class.java)
                    .putExtra("customer_id", customerId))
            }
            // Dismissing clears the clash in the ViewModel, so clashLive does not show the dialog
            // again.
            d.setOnDismissListener { clashDialog = null; form.clearClash() }
            clashDialog = d
        } else {
            val viewCustomer = "مشاهده پرونده"
            clashDialog = GlassDialog.showSingleSelect(
                this,
                "این شماره هم\u200cاکنون برای «$name» ثبت شده است",
                listOf(
                    viewCustomer,
                    "شماره مشترک است؛ ثبت مشتری تازه"
                ),
                cancelable = false,
                onDismissed = { clashDialog = null; form.clearClash() },
                // "View file" opens the customer; the shared-number choice saves anyway.
                onSelected = ClashPickHandler(viewCustomer, this, customerId))
        }
    }

    override fun onDestroy() {
        plateCheckJob?.cancel()
        // Listeners are removed before dismiss so destroying the screen does not call
        // form.clearClash. The clash state and nextStepOpen outlive recreation, and the dialogs
        // are shown again by observeForm.
        nextStepDialog?.setOnDismissListener(null)
        nextStepDialog?.dismiss(); nextStepDialog = null
        clashDialog?.setOnDismissListener(null)
        clashDialog?.dismiss(); clashDialog = null
        // ذخیرهٔ در جریان رها می‌شود
        form.abandonPendingSave()
        super.onDestroy()
    }

    companion object {
        /** نتیجهٔ برگشتی: شناسهٔ خودروی تازه‌ساخته‌شده. */
        const val EXTRA_NEW_VEHICLE_ID = "new_vehicle_id"
        /** فلگ ورودی: پس از ثبت به فرم برگردد و دیالوگ مرحلهٔ بعد نمایش داده نشود. */
        const val EXTRA_RETURN_VEHICLE = "return_vehicle"
    }
}
