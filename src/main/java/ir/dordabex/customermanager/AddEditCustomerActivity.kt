/*
 * Creates a new customer or edits an existing one. It reads the intent extras, fills the spinners
 * and fields, and on edit loads the stored row in a lifecycle coroutine. A save first checks the
 * input here, then passes a built Customer to CustomerFormViewModel. The view model answers
 * through LiveData: proceed opens the vehicle step, updated closes the screen, and duplicate or
 * same-name open dialogs whose confirm buttons save again with confirmation flags. Form state that
 * must outlive recreation (province, city, referral index, sharedPhoneOk, the save gate) lives in
 * that view model, while the open dialogs are tracked in fields so observers never stack a second
 * copy.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityAddEditCustomerBinding
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every save path calls form.gate.begin() first and drops the request when it returns false, so a
 * repeated tap or dialog confirm does not start a second save.
 */
class AddEditCustomerActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate only after the isFinishing check, so it stays uninitialized if the
     * activity is already finishing.
     */
    lateinit var binding: ActivityAddEditCustomerBinding
    lateinit var viewModel: CustomerViewModel
    /**
     * Scoped to this activity through viewModels(), so its province, city, referral index and
     * pending results survive configuration changes while views are rebuilt.
     */
    val form: CustomerFormViewModel by viewModels()
    // جاب بررسی همزمان شماره؛ هر تغییر شماره جاب قبلی را لغو می‌کند
    // تا پاسخ‌های قدیمی روی شماره تازه ننشیند.
    private var phoneCheckJob: Job? = null

    /**
     * Non-null while a duplicate-phone dialog is showing; the duplicateLive observer checks it so
     * a repeated emission does not open a second dialog.
     */
    var duplicateDialog: Dialog? = null
    /**
     * Plays the same role for the same-name dialog and is cleared by that dialog's dismiss
     * listener or by onDestroy.
     */
    private var sameNameDialog: Dialog? = null
    /**
     * Null for a new customer and also until the database load in onCreate finishes; delete does
     * nothing and buildCustomer mints createdAt and syncId while it is null.
     */
    private var existingCustomer: Customer? = null
    /**
     * Zero means create mode, because the customer_id extra defaults to 0 when absent; any other
     * value is the row to edit.
     */
    var customerId: Long = 0L
    /** مرحلهٔ بعد از ثبت مشتری */
    var after: NextStepRules.After? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts; a grant goes straight to detection, a denial only shows a toast.
     */
    private val requestLocationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            detectLocation()
        } else {
            Toast.makeText(
                this,
                "دسترسی به موقعیت مکانی داده نشد؛ استان و شهر را دستی انتخاب کنید",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // حالت گردشی: ثبت موفق خودرو این صفحه را هم می‌بندد.
    private val wizardLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A RESULT_OK from the vehicle step closes this form as well; any other result leaves
            // the filled form open so the user can correct it and continue again.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips all view setup when the activity is already finishing, so nothing below runs
        // against an uninflated binding.
        if (isFinishing) return
        binding = ActivityAddEditCustomerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "مشتری", true)
        title = "اطلاعات مشتری"
        viewModel = ViewModelProvider(this)[CustomerViewModel::class.java]
        customerId = intent.getLongExtra("customer_id", 0L)
        after = NextStepRules.parse(intent.getStringExtra("after_create"))
        // True only when there is no saved state, so prefill and database values are written once
        // and never overwrite fields the system restored after recreation.
        val firstCreation = FormStateRules.shouldPrefill(savedInstanceState != null)
        // The normalized phone is what gets prefilled, and the prefill below runs only when this
        // result is non-empty.
        val prefillPhone = PhoneNumberNormalizer.normalize(intent.getStringExtra("prefill_phone"))

        setupGenderSpinner()
        setupReferralSpinner()
        setupProvinceCitySpinners()

        binding.buttonDetectLocation.setOnClickListener {
            // With the coarse permission already held, detection starts at once; otherwise the
            // request launcher's callback starts it after a grant.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                detectLocation()
            } else {
                requestLocationPermission.launchLocked(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }

        // Edit mode hides delete for limited roles; existingCustomer is assigned before fillFields
        // so a later buildCustomer sees the stored createdAt, syncId and referral source.
        if (customerId != 0L) {
            binding.buttonDelete.visibility = if (RoleGuard.isLimited(this)) View.GONE else View.VISIBLE
            lifecycleScope.launch {
                val customer = AppDatabase.getInstance(application).customerDao().getById(customerId)
                existingCustomer = customer
                if (customer != null) {
                    // Passing firstCreation as preserveSelection makes the stored value pick the
                    // entry on first creation, while after recreation the restored
                    // form.referralIndex wins if it is still in range.
                    setupReferralSpinner(customer.referralSource, firstCreation)
                }
                if (firstCreation && customer != null) {
                    fillFields(customer)
                }
            }
        }

        if (customerId == 0L) {
            // In create mode saving is only the first step, since a successful save emits proceed
            // and opens the vehicle screen.
            binding.buttonSave.text = "ادامه: ثبت خودرو"
            binding.textFlowHint.text =
                "در گام بعد، خودروی این مشتری را ثبت می\u200cکنید؛ سپس می\u200cتوانید همان\u200cجا پذیرش یا نوبت بگیرید."
        }

        binding.editPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any confirmation that a shared number is fine applied to the old text, so every
                // edit clears it before the new number is checked.
                form.sharedPhoneOk = false
                checkPhoneLive()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // پیش‌پر کردن شماره و نام فقط در ساخت نخستین مشتری تازه
        if (firstCreation && customerId == 0L && prefillPhone.isNotEmpty()) {
            // Setting the text fires the watcher above, so the prefilled number is checked for
            // duplicates immediately.
            binding.editPhone.setText(prefillPhone)
            intent.getStringExtra("prefill_name")?.takeIf { it.isNotBlank() }?.let { prefillName ->
                if (binding.editName.text.isNullOrBlank()) {
                    // A prefilled name is written only when the name field is still blank.
                    binding.editName.setText(prefillName)
                }
            }
        }

        binding.buttonSave.setOnClickListener { saveCustomer() }

        form.proceedLive.observe(this) { proceed ->
            if (!proceed) return@observe
            // The flag is consumed before launching because LiveData redelivers its last value to
            // a new observer, which would otherwise open the vehicle screen again after rotation.
            form.consumeProceed()
            // The current form is carried to the vehicle screen as a draft with wizard=true and
            // the after-create step, so the customer is built from the widgets at this moment.
            wizardLauncher.launch(
                withAfter(
                    CustomerDraft.put(Intent(this, AddEditVehicleActivity::class.java), buildCustomer())
                        .putExtra("wizard", true)
                )
            )
        }
        form.updatedLive.observe(this) { updated ->
            if (updated) finish()
        }
        // onDestroy dismisses this dialog without clearing the view model's duplicate, so after
        // recreation the replayed id finds duplicateDialog null and the warning is shown again.
        form.duplicateLive.observe(this) { duplicateId ->
            if (duplicateId > 0L && duplicateDialog == null) {
                showDuplicateWarning(duplicateId, form.duplicateName, form.duplicateIsEdit)
            }
        }
        // A non-empty name means the view model found a same-name customer; the same replay rule
        // as the duplicate dialog lets it survive rotation.
        form.sameNameLive.observe(this) { sameName ->
            if (sameName.isNotEmpty() && sameNameDialog == null) {
                showSameNameWarning(sameName)
            }
        }

        binding.buttonDelete.setOnClickListener {
            // Does nothing until the database load has set existingCustomer or when no row exists
            // for the id.
            val customer = existingCustomer ?: return@setOnClickListener
            ConfirmDialogHelper.confirmDelete(
                this,
                "آیا از حذف این مشتری اطمینان دارید؟\nتمام خودروها و سوابق او هم حذف خواهند شد.",
                onConfirmed = DeleteCustomerAction(this, customer)
            )
        }
    }

    private fun setupGenderSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            CustomerOptions.genders
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The entries come from CustomerOptions.genders, and fillFields finds a stored gender by
        // its index in that list.
        binding.spinnerGender.adapter = adapter
    }

    // اسپینر منبع آشنایی؛ اگر مقدار ذخیره‌شده ملاک نباشد، انتخاب بازسازی‌شدهٔ فرم در صورت معتبر بودن حفظ می‌شود.
    private fun setupReferralSpinner(stored: String = "", preserveSelection: Boolean = false) {
        // The list is built from the stored value, so rebuilding it after the database load can
        // change its entries.
        val items = ReferralSourceRules.formItems(stored)
        binding.spinnerReferralSource.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            items
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // For example, a restored index of 5 on a list of four items is out of range and falls
        // back to the index for the stored value.
        val index = if (preserveSelection) {
            ReferralSourceRules.selectedIndex(stored)
        } else {
            val restoredIndex = form.referralIndex
            if (restoredIndex in items.indices) restoredIndex else ReferralSourceRules.selectedIndex(stored)
        }
        binding.spinnerReferralSource.setSelection(index)
        // Written at once so the form holds the shown index even before the spinner reports a
        // selection.
        form.referralIndex = index
        binding.spinnerReferralSource.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                form.referralIndex = position
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    private fun setupProvinceCitySpinners() {
        val provAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            ProvinceCityData.provinces
        )
        provAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerProvince.adapter = provAdapter

        // استان اولیه: مقدار فرم اگر معتبر باشد، وگرنه نخستین استان
        val initialProv = form.province.takeIf { it in ProvinceCityData.provinces } ?: ProvinceCityData.provinces[0]
        // The index is never -1 because initialProv is either in the list or its first entry,
        // which also means provinces must not be empty.
        binding.spinnerProvince.setSelection(ProvinceCityData.provinces.indexOf(initialProv))
        form.province = initialProv
        // An empty saved city is passed as null, leaving the choice of city to
        // FormStateRules.cityIndex.
        updateCitySpinner(initialProv, form.city.takeIf { it.isNotEmpty() })

        binding.spinnerProvince.onItemSelectedListener = object :
            android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedProv = ProvinceCityData.provinces[position]
                // The spinner also reports its current selection, so the city is cleared only when
                // the province really changes. For example, restored state A/X reporting A keeps
                // X, while picking B clears the city before the city list is rebuilt.
                if (selectedProv != form.province) {
                    form.province = selectedProv
                    form.city = ""
                }
                updateCitySpinner(selectedProv, form.city.takeIf { it.isNotEmpty() })
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        binding.spinnerCity.onItemSelectedListener = object :
            android.widget.AdapterView.OnItemSelectedListener {
            // Only String items update the form, so a non-string item leaves form.city unchanged.
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                (parent?.getItemAtPosition(position) as? String)?.let { selectedCity ->
                    form.city = selectedCity
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    private fun updateCitySpinner(province: String, selectCity: String? = null) {
        // A fresh adapter is built for each province, so the previous province's cities never
        // remain selectable.
        val cities = ProvinceCityData.citiesFor(province)
        binding.spinnerCity.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            cities
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        val idx = FormStateRules.cityIndex(cities, selectCity)
        // A negative index leaves both the spinner position and form.city as they were.
        if (idx >= 0) {
            binding.spinnerCity.setSelection(idx)
            form.city = cities[idx]
        }
    }

    /**
     * Runs only after the coarse permission is held or granted. It reads cached last-known fixes,
     * network first then GPS, without requesting a new fix, so it can find no location even with
     * the permission.
     */
    @SuppressLint("MissingPermission")
    private fun detectLocation() {
        Toast.makeText(this, "در حال تشخیص موقعیت مکانی...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            try {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // The provider lookups run on the IO dispatcher and return null when neither
                // provider has a cached fix.
                val loc: Location? = withContext(Dispatchers.IO) {
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                        ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                }

                if (loc == null) {
                    Toast.makeText(
                        this@AddEditCustomerActivity,
                        "موقعیت مکانی در دسترس نیست؛ لطفاً دستی انتخاب کنید",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }

                val matchedAddress = withContext(Dispatchers.IO) {
                    // The blocking lookup runs on the IO dispatcher and asks for at most one
                    // address; a failed lookup gives null.
                    ReverseGeocoder(this@AddEditCustomerActivity, loc).find()
                }

                if (matchedAddress != null) {
                    // The province comes from the address's adminArea; a null match leaves the
                    // spinners untouched and shows a manual-choice toast.
                    val matchedProvince = ProvinceCityData.findMatchingProvince(matchedAddress.adminArea)
                    if (matchedProvince != null) {
                        val provList = ProvinceCityData.provinces
                        val provIdx = provList.indexOf(matchedProvince)
                        // Form state is updated before setSelection so the province listener sees
                        // an unchanged province and keeps the city it rebuilds.
                        form.province = matchedProvince
                        form.city = ""  // شهر قبلی پاک می‌شود؛ شهر تطبیق‌یافته پایین‌تر انتخاب می‌شود
                        binding.spinnerProvince.setSelection(provIdx)

                        // The city name comes from locality, or from subAdminArea when locality is
                        // null, and a null match is passed on to updateCitySpinner.
                        val matchedCity = ProvinceCityData.findMatchingCity(
                            matchedProvince,
                            matchedAddress.locality ?: matchedAddress.subAdminArea
                        )
                        updateCitySpinner(matchedProvince, matchedCity)

                        Toast.makeText(
                            this@AddEditCustomerActivity,
                            "استان و شهر خودکار تشخیص داده شد؛ در صورت نیاز اصلاح کنید",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this@AddEditCustomerActivity,
                            "استان از روی موقعیت تشخیص داده نشد؛ لطفاً دستی انتخاب کنید",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        this@AddEditCustomerActivity,
                        "تشخیص خودکار موفق نبود؛ لطفاً دستی انتخاب کنید",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception in detection or geocoding ends in the same toast as a failed
                // lookup, leaving the spinners as they were.
                Toast.makeText(
                    this@AddEditCustomerActivity,
                    "تشخیص خودکار موفق نبود؛ لطفاً دستی انتخاب کنید",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Setting the phone text fires the watcher, which clears sharedPhoneOk and starts a live
     * duplicate check for the loaded number.
     */
    private fun fillFields(customer: Customer) {
        binding.editName.setText(customer.name)
        binding.editPhone.setText(customer.phone)
        binding.editSecondaryPhone.setText(customer.secondaryPhone)
        binding.editAddressDetail.setText(customer.addressDetail)
        binding.editNote.setText(customer.note)

        val genderIndex = CustomerOptions.genders.indexOf(customer.gender)
        // A gender not in the options list leaves the spinner on its current entry.
        if (genderIndex >= 0) binding.spinnerGender.setSelection(genderIndex)

        if (customer.addressProvince.isNotEmpty()) {
            val provList = ProvinceCityData.provinces
            val provIdx = provList.indexOf(customer.addressProvince)
            // A stored province not in the list leaves the province and city spinners unchanged.
            if (provIdx >= 0) {
                // همگام‌سازی حالت فرم، سپس تنظیم کردن اسپینر باعث اکو نمی‌شود
                form.province = customer.addressProvince
                form.city = customer.addressCity
                binding.spinnerProvince.setSelection(provIdx)
                updateCitySpinner(customer.addressProvince, customer.addressCity)
            }
        }
    }

    /**
     * Checks run in order (name, phone, phone format, optional second phone, offline rule), and
     * the first failure shows a toast and returns before any state changes.
     */
    private fun saveCustomer() {
        val name = binding.editName.text.toString().trim()
        val phone = binding.editPhone.text.toString().trim()
        val secondaryPhone = binding.editSecondaryPhone.text.toString().trim()

        if (name.isEmpty()) {
            Toast.makeText(this, "نام مشتری الزامی است", Toast.LENGTH_SHORT).show()
            return
        }
        if (phone.isEmpty()) {
            Toast.makeText(this, "شماره همراه الزامی است", Toast.LENGTH_SHORT).show()
            return
        }
        if (!PhoneValidator.isValidIranMobile(phone)) {
            Toast.makeText(
                this,
                "شماره موبایل معتبر نیست (باید مثل 09123456789 باشد)",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (secondaryPhone.isNotEmpty() && !PhoneValidator.isValidIranMobile(secondaryPhone)) {
            Toast.makeText(
                this,
                "شماره همراه دوم معتبر نیست",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Whether saving is blocked comes from FormStateRules.blockSaveOffline using the role and
        // network state; a block returns before the gate, so the typed form stays as it is.
        if (FormStateRules.blockSaveOffline(
                isLimited = RoleGuard.isLimited(this),
                online = RoleGuard.isOnline(this)
            )
        ) {
            Toast.makeText(
                this,
                "برای ثبت اطلاعات اتصال اینترنت لازم است؛ فرم نگه داشته شد",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (!form.gate.begin()) return

        // Create or update is decided only by customerId, and the shared-phone flag tells the view
        // model whether the user already accepted a duplicate number.
        form.save(
            customer = buildCustomer(),
            isNew = customerId == 0L,
            sharedPhoneChecked = form.sharedPhoneOk
        )
    }

    // بررسی زندهٔ تکراری بودن شماره هنگام تایپ
    private fun checkPhoneLive() {
        // Cancelling first means a slow check for an earlier number can never write its warning
        // over the current one.
        phoneCheckJob?.cancel()
        val raw = binding.editPhone.text.toString()
        // کمتر از ۱۰ رقم بررسی نمی‌شود
        if (DuplicateRules.phoneKey(raw).length < 10) {
            // Hiding the warning keeps a message about a longer, earlier number from staying on
            // screen.
            binding.textPhoneWarning.visibility = View.GONE
            return
        }
        // The job runs in lifecycleScope and is also cancelled in onDestroy.
        phoneCheckJob = lifecycleScope.launch { CheckPhoneLive(raw, this@AddEditCustomerActivity).run() }
    }

    fun showDuplicateWarning(duplicateId: Long, duplicateName: String, isEdit: Boolean) {
        // When editing, a duplicate needs only a yes or no. Confirming marks the number as shared
        // and saves as an update; dismissing clears both the field and the view model's duplicate.
        if (isEdit) {
            val dialog = GlassDialog.showConfirm(
                this,
                "شماره\u200cی تکراری",
                "این شماره برای «$duplicateName» هم ثبت شده است. با همین شماره ذخیره شود؟",
                "ذخیره با همین شماره",
                "انصراف"
            ) {
                form.sharedPhoneOk = true
                if (!form.gate.begin()) return@showConfirm
                form.save(buildCustomer(), isNew = false, sharedPhoneChecked = true)
            }
            dialog.setOnDismissListener {
                this.duplicateDialog = null
                form.clearDuplicate()
            }
            this.duplicateDialog = dialog
            return
        }

        // In create mode the duplicate owner's vehicles are loaded on the IO dispatcher to build a
        // choice list.
        lifecycleScope.launch {
            val vehicles = withContext(Dispatchers.IO) {
                DuplicateVehiclesLoader(this@AddEditCustomerActivity, duplicateId).load()
            }
            // The activity may finish during the load, so the dialog is shown only while it is
            // still alive.
            if (isFinishing || isDestroyed) return@launch

            // Each row joins the model label and plate, dropping blank parts. For example, a blank
            // model with plate 12A345 gives just the plate after the prefix.
            val vehiclePreview = vehicles.map { vehicle ->
                "پذیرش یا نوبت برای: ${
                    listOf(VehicleLabels.of(vehicle.model), vehicle.plateNumber)
                        .filter { it.isNotBlank() }
                        .joinToString(" — ")
                }"
            }
            val viewFileLabel = "مشاهده پرونده"
            val addVehicleLabel = "افزودن خودروی تازه برای او"
            val message = "این شماره برای «$duplicateName» ثبت شده است"
            // Vehicle rows come first, then the two fixed labels. With two vehicles the list has
            // four items, and items 0 and 1 are those vehicles.
            val items = vehiclePreview + addVehicleLabel + viewFileLabel
            this@AddEditCustomerActivity.duplicateDialog = GlassDialog.showSingleSelect(
                this@AddEditCustomerActivity,
                message,
                items,
                neutralButtonText = "شماره مشترک است؛ ثبت مشتری تازه",
                onNeutralClick = SaveDuplicateAction(this@AddEditCustomerActivity),
                cancelable = false,
                onCancel = ClearDuplicateAction(this@AddEditCustomerActivity)
            ) { choice ->
                ClearDuplicateAction(this@AddEditCustomerActivity)()
                // Vehicle rows line up index for index with vehicles; the two fixed labels are
                // matched first.
                VehiclePickAction(
                    viewFileLabel, this@AddEditCustomerActivity, duplicateId,
                    addVehicleLabel, vehicles, vehiclePreview
                )(choice)
            }
        }
    }

    private fun showSameNameWarning(sameName: String) {
        // Confirming always saves as a new customer with sameNameConfirmed set and the current
        // shared-phone flag; going back or dismissing only clears the same-name state.
        val dialog = GlassDialog.showConfirm(
            this,
            "مشتری هم\u200cنام",
            "مشتری دیگری به نام «$sameName» با شماره\u200cی دیگری ثبت شده است. اگر همان شخص نیست، ادامه دهید.",
            "ادامه، شخص دیگری است",
            "بازگشت"
        ) {
            form.clearSameName()
            if (!form.gate.begin()) return@showConfirm
            form.save(buildCustomer(), isNew = true, sharedPhoneChecked = form.sharedPhoneOk, sameNameConfirmed = true)
        }
        dialog.setOnDismissListener {
            this.sameNameDialog = null
            form.clearSameName()
        }
        this.sameNameDialog = dialog
    }

    /** مرحلهٔ بعد از ثبت را به اینتنت منتقل می‌کند. */
    fun withAfter(i: Intent): Intent {
        // Adds the after_create extra only when a next step was parsed from the incoming intent,
        // so a missing step is not passed on.
        after?.let { i.putExtra("after_create", NextStepRules.extraValue(it)) }
        return i
    }

    fun openDetail(id: Long) {
        // Opens the detail screen for the given id by reusing the customer_id extra key that this
        // activity reads.
        startActivity(Intent(this, CustomerDetailActivity::class.java).putExtra("customer_id", id))
    }

    override fun onDestroy() {
        // Dismiss listeners are removed before dismissing, so closing the dialogs here does not
        // clear the view model's duplicate or same-name state that must survive recreation.
        phoneCheckJob?.cancel()
        duplicateDialog?.setOnDismissListener(null)
        duplicateDialog?.dismiss()
        duplicateDialog = null
        sameNameDialog?.setOnDismissListener(null)
        sameNameDialog?.dismiss()
        sameNameDialog = null
        super.onDestroy()
    }

    /**
     * Reads the current widgets each time it is called. Spinners with no selection give empty
     * strings, and the referral value is resolved from the selected position together with the
     * stored source.
     */
    fun buildCustomer(): Customer {
        // Existing referral source, passed on so storedValueFor can keep it.
        val preservedReferralSource = existingCustomer?.referralSource.orEmpty()
        // Zero is kept as the id for a new customer, the same value that marks create mode.
        val idToSave = if (customerId != 0L) customerId else 0L
        val nameToSave = binding.editName.text.toString().trim()
        val phoneToSave = binding.editPhone.text.toString().trim()
        val gender = binding.spinnerGender.selectedItem?.toString().orEmpty()
        val secondary = binding.editSecondaryPhone.text.toString().trim()
        val prov = binding.spinnerProvince.selectedItem?.toString().orEmpty()
        val city = binding.spinnerCity.selectedItem?.toString().orEmpty()
        val addr = binding.editAddressDetail.text.toString().trim()
        val referral = ReferralSourceRules.storedValueFor(
            binding.spinnerReferralSource.selectedItemPosition,
            preservedReferralSource
        )
        val noteToSave = binding.editNote.text.toString().trim()
        // An edit keeps the original creation time, while a new customer takes the current clock
        // time.
        val createdAt = existingCustomer?.createdAt ?: System.currentTimeMillis()
        // شناسهٔ پایدار فقط هنگام ساخت نخستین بار تولید و پس از آن حفظ می‌شود.
        val stableSyncId = existingCustomer?.syncId ?: UUID.randomUUID().toString()
        return Customer(
            id = idToSave,
            name = nameToSave,
            phone = phoneToSave,
            gender = gender,
            secondaryPhone = secondary,
            addressProvince = prov,
            addressCity = city,
            addressDetail = addr,
            referralSource = referral,
            note = noteToSave,
            createdAt = createdAt,
            syncId = stableSyncId
        )
    }

}
