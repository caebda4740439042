/*
 * Shows caller details for a phone number passed in the launching intent, after checking the
 * caller-ID entitlement. With the known flag and a nonzero customer id, it loads the customer from
 * AppDatabase in lifecycleScope. It fills in the name and a details line built from vehicles, the
 * latest intake and a service record. Otherwise, or when no customer is found, it shows the
 * unregistered-number texts. The primary button opens CustomerDetailActivity, or
 * AddEditCustomerActivity with the number prefilled, and both paths clear IncomingCallState and
 * finish.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.dordabex.customermanager.databinding.ActivityCallerIdBinding
import kotlinx.coroutines.launch

/**
 * Screen shown on an incoming call.
 *
 * Known number → customer name, their vehicles, the most recent visit and
 * service, and a button that opens the customer's details.
 *
 * Unknown number → "unregistered number", and a button that opens
 * [AddEditCustomerActivity] with the phone number already typed in.
 */
class CallerIdActivity : AppCompatActivity() {

    /**
     * A missing customer id reads as 0 and a missing known flag as false, and either one routes to
     * the unknown view.
     */
    companion object {
        const val EXTRA_CUSTOMER_ID = "incoming_customer_id"
        const val EXTRA_NUMBER = "incoming_number"
        const val EXTRA_KNOWN = "incoming_known"
    }

    private lateinit var binding: ActivityCallerIdBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before the layout is inflated, so binding stays uninitialized and nothing later
        // in onCreate runs.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.CALLER_ID)) {
            finish()
            return
        }

        // Let the activity pop up over a locked screen and turn the screen on.
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        binding = ActivityCallerIdBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val number = intent.getStringExtra(EXTRA_NUMBER).orEmpty()
        val customerId = intent.getLongExtra(EXTRA_CUSTOMER_ID, 0L)
        val known = intent.getBooleanExtra(EXTRA_KNOWN, false)

        binding.textNumber.text = number

        // Either signal alone skips the database: known=true with id 0, or id 5 with known=false,
        // both show the unknown view.
        if (!known || customerId == 0L) {
            bindUnknown(number)
        } else {
            lifecycleScope.launch {
                val db = AppDatabase.getInstance(application)
                val customer = db.customerDao().getById(customerId)
                // A customer removed after the known flag was set still falls back to the unknown
                // view.
                if (customer == null) {
                    bindUnknown(number)
                } else {
                    binding.textName.text = customer.name
                    binding.textDetails.text = buildDetails(customer)
                    binding.buttonPrimary.text = "مشاهده مشتری"
                    binding.buttonPrimary.setOnClickListener {
                        startActivity(
                            Intent(this@CallerIdActivity, CustomerDetailActivity::class.java)
                                .putExtra("customer_id", customer.id)
                        )
                        IncomingCallState.clear(this@CallerIdActivity)
                        finish()
                    }
                    binding.buttonSecondary.text = "بستن"
                }
            }
        }

        // Set for both views; the known-customer branch only relabels this button and keeps this
        // close action.
        binding.buttonSecondary.setOnClickListener { finish() }
    }

    private fun bindUnknown(number: String) {
        binding.textName.text = "شماره ناشناس"
        binding.textDetails.text = "این شماره در فهرست مشتریان ثبت نشده است."
        binding.buttonPrimary.text = "ثبت مشتری جدید"
        binding.buttonPrimary.setOnClickListener {
            val intent = Intent(this@CallerIdActivity, AddEditCustomerActivity::class.java)
                .putExtra("prefill_phone", number)
            // If the number is in the phone's address book, hand that name
            // through to prefill too.
            CallerIdInfo.contactName(this, number)
                ?.let { intent.putExtra("prefill_name", it) }
            startActivity(intent)
            IncomingCallState.clear(this)
            finish()
        }
    }

    /**
     * Appends the visit and service lines only when those records exist, and uses the first
     * history entry. For example, vehicles with models A and blank list A, then the fallback
     * label, joined by a Persian comma.
     */
    private suspend fun buildDetails(customer: Customer): String {
        val db = AppDatabase.getInstance(application)
        val vehicles = db.vehicleDao().getForCustomerSync(customer.id)
        val last = db.serviceRecordDao().getHistoryForCustomerSync(customer.id).firstOrNull()
        val intake = db.intakeDao().getLatestForCustomerSync(customer.id)

        val sb = StringBuilder()
        sb.append("خودروها: ")
        sb.append(if (vehicles.isEmpty()) "ثبت نشده"
        else vehicles.joinToString("، ") { it.model.ifBlank { "خودرو" } })

        if (intake != null) {
            sb.append("\nآخرین مراجعه: " + PersianDateUtils.format(intake.intakeDate))
        }
        if (last != null) {
            sb.append("\nآخرین خدمت: " + last.serviceType)
        }
        return sb.toString()
    }
}
