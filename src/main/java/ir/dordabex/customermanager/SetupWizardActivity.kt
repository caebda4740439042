/*
 * Builds a workshop setup form that serves both a first run and later edits, then writes its
 * values to WorkshopPrefs and ServiceCatalogPrefs. onCreate builds the province/city spinners and
 * the service tree. In edit mode, or once setup is done, it fills them from stored values. On a
 * first run it also adds a card that opens licence activation instead. The three maps link each
 * branch name to its checkbox, its service checkboxes and their container. save() reads those maps
 * to store the chosen branches and services, and first-run setup only counts as finished when
 * save() succeeds.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView

import ir.dordabex.customermanager.databinding.ActivitySetupWizardBinding

/**
 * راه‌اندازی اولیه — مشترک برای اولین بار و ویرایش.
 */
class SetupWizardActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any helper runs; every other method reads views through it.
     */
    private lateinit var binding: ActivitySetupWizardBinding
    /**
     * Read once from the "edit_mode" extra. It decides the title, the button text, whether the
     * join card appears and what save() does afterwards.
     */
    private var isEditMode = false

    /**
     * Keyed by branch name in ServiceCatalog.branches order, because mutableMapOf keeps insertion
     * order; save() relies on this order for the list of selected branches.
     */
    private val branchCheckBoxes = mutableMapOf<String, CheckBox>()
    /**
     * The service checkboxes under each branch, in catalog order, sharing the key used in
     * branchCheckBoxes.
     */
    private val serviceCheckBoxes = mutableMapOf<String, MutableList<CheckBox>>()
    /**
     * The collapsible container of each branch's service checkboxes; fillExistingValues uses it to
     * show a branch that is already offered.
     */
    private val branchContainers = mutableMapOf<String, LinearLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return

        binding = ActivitySetupWizardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        TopBar.install(this, "راه‌اندازی", showLogoutButton = true)

        isEditMode = intent.getBooleanExtra("edit_mode", false)
        title = when {
            isEditMode -> "تنظیمات تعمیرگاه"
            else -> "راه‌اندازی اولیه"
        }

        // The spinners and the service tree must exist before fillExistingValues, which selects
        // and ticks the views they create.
        setupProvinceCitySpinners()
        setupServiceTree()

        // A stored setup is loaded even without the edit flag, so reopening the wizard after setup
        // shows saved values instead of a blank form.
        if (isEditMode || WorkshopPrefs.isSetupDone(this)) {
            fillExistingValues()
        }

        binding.buttonFinish.text = when {
            isEditMode -> "ذخیره تغییرات"
            else -> "ذخیره و شروع کار"
        }
        binding.buttonFinish.setOnClickListener { save() }

        // فقط در اولین راه‌اندازی که تعمیرگاه ساخته نشده، گزینهٔ «عضو یک تعمیرگاه هستم» را نمایش بده.
        if (!isEditMode && !WorkshopPrefs.isSetupDone(this)) {
            addJoinOption()
        }
    }

    /** گزینهٔ ورود به عضویت در تعمیرگاه مدیر (پلن گروهی). */
    private fun addJoinOption() {
        // The card goes into the first child of the layout root only if that child is a
        // LinearLayout; otherwise the method returns and no card is shown.
        val root = binding.root.getChildAt(0) as? android.widget.LinearLayout ?: return
        // All sizes below are in dp, turned into pixels with the screen density, e.g. 16 dp at
        // density 2.5 gives 40 px.
        val d = resources.displayMetrics.density
        val card = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (14 * d).toInt(), (16 * d).toInt(), (14 * d).toInt())
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 14 * d
                setColor(androidx.core.content.ContextCompat.getColor(this@SetupWizardActivity, ir.dordabex.customermanager.R.color.asa_accent_soft))
                setStroke((1.5f * d).toInt(), androidx.core.content.ContextCompat.getColor(this@SetupWizardActivity, ir.dordabex.customermanager.R.color.asa_accent))
            }
            layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = (16 * d).toInt() }
            isClickable = true; isFocusable = true
            // Opens licence activation with "join_workshop" set and does not finish the wizard, so
            // Back returns to this form.
            setOnClickListener { startActivity(android.content.Intent(this@SetupWizardActivity, LicenseActivationActivity::class.java).putExtra("join_workshop", true)) }
        }
        card.addView(android.widget.TextView(this).apply {
            text = "عضو یک تعمیرگاه هستم (پلن گروهی)"; textSize = 16f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(androidx.core.content.ContextCompat.getColor(this@SetupWizardActivity, ir.dordabex.customermanager.R.color.asa_text_primary))
        })
        card.addView(android.widget.TextView(this).apply {
            text = "اگر مدیر تعمیرگاه شما را عضو کرده، این فرم را پر نکنید: کلید لایسنس تعمیرگاه را وارد کنید و با نام و پین خودتان وارد شوید. مشخصات تعمیرگاه خودکار می‌آید."
            textSize = 12.5f; setLineSpacing(0f, 1.25f); setPadding(0, (6 * d).toInt(), 0, 0)
            setTextColor(androidx.core.content.ContextCompat.getColor(this@SetupWizardActivity, ir.dordabex.customermanager.R.color.asa_text_secondary))
        })
        // Index 0 places the card above every other field in the form.
        root.addView(card, 0)
    }

    private fun setupProvinceCitySpinners() {
        val provinceAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            ProvinceCityData.provinces
        )
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerProvince.adapter = provinceAdapter

        // Fills the city spinner before any selection event arrives, so it is never empty at
        // start; ProvinceCityData.provinces must be non-empty.
        updateCitySpinner(ProvinceCityData.provinces[0])

        binding.spinnerProvince.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Every province change rebuilds the city list; the stored province keeps its stored city.
                val province = ProvinceCityData.provinces[position]
                val prefs = this@SetupWizardActivity
                updateCitySpinner(province, WorkshopPrefs.getCity(prefs).takeIf { province == WorkshopPrefs.getProvince(prefs) })
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    /**
     * Replaces the city adapter, which puts the selection back on the first city. selectCity is
     * applied only if it appears in the new list; otherwise the first city stays selected.
     */
    private fun updateCitySpinner(province: String, selectCity: String? = null) {
        val cities = ProvinceCityData.citiesFor(province)
        binding.spinnerCity.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            cities
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        selectCity?.let { target ->
            val index = cities.indexOf(target)
            if (index >= 0) binding.spinnerCity.setSelection(index)
        }
    }

    private fun setupServiceTree() {
        // Views and all three maps are cleared together, so a rebuild never leaves entries that
        // point to views no longer on screen.
        binding.layoutServiceCheckboxes.removeAllViews()
        branchCheckBoxes.clear()
        serviceCheckBoxes.clear()
        branchContainers.clear()

        val d = resources.displayMetrics.density

        for (branch in ServiceCatalog.branches) {
            val card = MaterialCardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, (5 * d).toInt(), 0, (5 * d).toInt()) }
                radius = 20 * d
                cardElevation = 0f
                strokeWidth = (1 * d).toInt()
                setStrokeColor(ContextCompat.getColorStateList(this@SetupWizardActivity, R.color.asa_border))
                setCardBackgroundColor(ContextCompat.getColor(this@SetupWizardActivity, R.color.asa_surface))
            }

            val inner = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
            }

            val branchCheck = CheckBox(this).apply {
                text = branch.name
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@SetupWizardActivity, R.color.asa_text_primary))
            }
            inner.addView(branchCheck)

            val subContainer = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((16 * d).toInt(), (4 * d).toInt(), 0, 0)
                // Services stay hidden until their branch is ticked.
                visibility = View.GONE
            }

            val services = mutableListOf<CheckBox>()
            for (seed in branch.services) {
                val cb = CheckBox(this).apply {
                    text = seed.name
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(this@SetupWizardActivity, R.color.asa_text_secondary))
                }
                subContainer.addView(cb)
                services.add(cb)
            }
            inner.addView(subContainer)

            // Ticking a branch shows its services and ticks them all. Unticking hides them and
            // unticks them all, so a hidden service is never left checked.
            branchCheck.setOnCheckedChangeListener { _, isChecked ->
                subContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
                services.forEach { it.isChecked = isChecked }
            }

            card.addView(inner)
            binding.layoutServiceCheckboxes.addView(card)

            // All three maps use the branch name as key, so two branches with the same name would
            // overwrite each other's entries.
            branchCheckBoxes[branch.name] = branchCheck
            serviceCheckBoxes[branch.name] = services
            branchContainers[branch.name] = subContainer
        }
    }

    private fun fillExistingValues() {
        binding.editWorkshopName.setText(WorkshopPrefs.getWorkshopName(this))
        binding.editOwnerName.setText(WorkshopPrefs.getOwnerName(this))
        binding.editMobile.setText(WorkshopPrefs.getMobile(this))
        binding.editAddress.setText(WorkshopPrefs.getAddress(this))
        binding.editMapsLink.setText(WorkshopPrefs.getMapsLink(this))
        binding.editCard1.setText(WorkshopPrefs.getCard1(this))
        binding.editCard1Owner.setText(WorkshopPrefs.getCard1Owner(this))
        binding.editCard2.setText(WorkshopPrefs.getCard2(this))
        binding.editCard2Owner.setText(WorkshopPrefs.getCard2Owner(this))
        binding.editCard3.setText(WorkshopPrefs.getCard3(this))
        binding.editCard3Owner.setText(WorkshopPrefs.getCard3Owner(this))
        binding.editCard4.setText(WorkshopPrefs.getCard4(this))
        binding.editCard4Owner.setText(WorkshopPrefs.getCard4Owner(this))
        binding.editAccount1.setText(WorkshopPrefs.getAccount1(this))
        binding.editAccount2.setText(WorkshopPrefs.getAccount2(this))
        binding.editAccount3.setText(WorkshopPrefs.getAccount3(this))
        binding.editAccount4.setText(WorkshopPrefs.getAccount4(this))

        // An empty or unknown stored province leaves the spinners at their defaults; a known one
        // is selected and its city list rebuilt with the stored city preselected.
        val existingProvince = WorkshopPrefs.getProvince(this)
        if (existingProvince.isNotEmpty()) {
            val provIndex = ProvinceCityData.provinces.indexOf(existingProvince)
            if (provIndex >= 0) {
                binding.spinnerProvince.setSelection(provIndex)
                updateCitySpinner(existingProvince, WorkshopPrefs.getCity(this))
            }
        }

        val offered = WorkshopPrefs.getOfferedServices(this)
        val enabled = ServiceCatalogPrefs.getEnabledServices(this).toSet()

        // Setting cb.isChecked first fires the branch listener, which ticks every service. The
        // loop below then narrows that to the stored ones, so this order is required.
        branchCheckBoxes.forEach { (branchName, cb) ->
            val isOffered = offered.contains(branchName)
            cb.isChecked = isOffered
            if (isOffered) {
                branchContainers[branchName]?.visibility = View.VISIBLE
                serviceCheckBoxes[branchName]?.forEach { scb ->
                    scb.isChecked = enabled.contains(scb.text.toString())
                }
            }
        }
    }

    private fun save() {
        val workshopName = binding.editWorkshopName.text.toString().trim()
        val ownerName = binding.editOwnerName.text.toString().trim()
        val mobile = binding.editMobile.text.toString().trim()

        // Checks run in order and the first failure shows a toast and returns. The workshop name
        // is required, while mobile is checked only when something was typed.
        if (workshopName.isEmpty()) {
            Toast.makeText(this, "نام تعمیرگاه الزامی است", Toast.LENGTH_SHORT).show()
            return
        }
        if (mobile.isNotEmpty() && !PhoneValidator.isValidIranMobile(mobile)) {
            Toast.makeText(this, "شماره همراه معتبر نیست", Toast.LENGTH_SHORT).show()
            return
        }

        // Holds branch names in catalog order, not in the order they were ticked.
        val selectedBranches = branchCheckBoxes.filter { it.value.isChecked }.keys.toList()

        if (selectedBranches.isEmpty()) {
            Toast.makeText(this, "حداقل یک نوع خدمت را انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }

        WorkshopPrefs.saveWorkshopInfo(
            context = this,
            workshopName = workshopName,
            ownerName = ownerName,
            mobile = mobile,
            province = binding.spinnerProvince.selectedItem?.toString().orEmpty(),
            city = binding.spinnerCity.selectedItem?.toString().orEmpty(),
            address = binding.editAddress.text.toString().trim(),
            mapsLink = binding.editMapsLink.text.toString().trim()
        )
        // Only digits are kept, so "IR12-3456" becomes "123456"; the length check below counts
        // these digits alone.
        val acc1 = binding.editAccount1.text.toString().filter { it.isDigit() }
        val acc2 = binding.editAccount2.text.toString().filter { it.isDigit() }
        val acc3 = binding.editAccount3.text.toString().filter { it.isDigit() }
        val acc4 = binding.editAccount4.text.toString().filter { it.isDigit() }

        // چک کردن طول شماره شبا (قبل از ذخیرهٔ اطلاعات بانکی)
        val sheebas = listOf(acc1 to 1, acc2 to 2, acc3 to 3, acc4 to 4)
        // An empty field is allowed, while any other value must have exactly 24 digits. For
        // example, 22 digits stops the save at that account's index and nothing after this point
        // is written.
        for ((num, idx) in sheebas) {
            if (num.isNotEmpty() && num.length != 24) {
                Toast.makeText(this, "شماره شبا $idx باید دقیقاً ۲۴ رقم باشد (بدون IR)", Toast.LENGTH_LONG).show()
                return
            }
        }

        WorkshopPrefs.saveBankInfo(
            context = this,
            card1 = binding.editCard1.text.toString().trim(),
            card1Owner = binding.editCard1Owner.text.toString().trim(),
            card2 = binding.editCard2.text.toString().trim(),
            card2Owner = binding.editCard2Owner.text.toString().trim(),
            account1 = acc1,
            account2 = acc2,
            card3 = binding.editCard3.text.toString().trim(),
            card3Owner = binding.editCard3Owner.text.toString().trim(),
            account3 = acc3,
            card4 = binding.editCard4.text.toString().trim(),
            card4Owner = binding.editCard4Owner.text.toString().trim(),
            account4 = acc4
        )
        WorkshopPrefs.setOfferedServices(this, selectedBranches)

        // Only ticked services of selected branches are collected. Ticked boxes under an unticked
        // branch cannot occur, because the branch listener unticks them.
        val allEnabledServices = mutableListOf<String>()
        selectedBranches.forEach { branch ->
            serviceCheckBoxes[branch]?.forEach { cb ->
                if (cb.isChecked) allEnabledServices.add(cb.text.toString())
            }
        }

        // If no service is ticked in any selected branch, the enabled list is derived from the
        // branches through syncWithBranches instead of being set to an empty list.
        if (allEnabledServices.isNotEmpty()) {
            ServiceCatalogPrefs.setEnabledServices(this, allEnabledServices)
        } else {
            ServiceCatalogPrefs.syncWithBranches(this, selectedBranches)
        }

        // نشانهٔ ویرایش پروفایل توسط مدیر.
        WorkshopProfileSync.markOwnerEdit(this)
        // Runs after every preference write above, so the sync sees the values just saved.
        SyncWorker.kick(this)

        // On a first run, setup is marked done and the dashboard opened only after all writes. In
        // edit mode the activity just closes and returns to its caller.
        if (!isEditMode) {
            WorkshopPrefs.markSetupDone(this)
            startActivity(Intent(this, DashboardActivity::class.java))
        }
        finish()
    }
}
