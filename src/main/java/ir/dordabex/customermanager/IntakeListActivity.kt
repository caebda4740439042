/*
 * Lists vehicle intakes for the workshop and opens the matching screen when one is tapped. An
 * optional "filter" extra picks the screen title and narrows the list, which comes from the view
 * model's active-intakes LiveData. Each list change goes to buildRows, which looks up the customer
 * and vehicle for every intake in the database. It then hands the joined rows to the adapter and
 * toggles the empty-state text.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityIntakeListBinding
import kotlinx.coroutines.launch

class IntakeListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityIntakeListBinding
    private lateinit var viewModel: CustomerViewModel
    private lateinit var adapter: IntakeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntakeListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TopBar.install(this, "خودروهای در تعمیرگاه", true)
        // A missing extra becomes "ALL", and any value other than "READY" or "IN_PROGRESS" shows
        // the unfiltered list.
        val filter = intent.getStringExtra("filter") ?: "ALL"
        title = when (filter) {
            "READY" -> "خودروهای آماده تحویل"
            "IN_PROGRESS" -> "خودروهای در حال تعمیر"
            else -> "خودروهای داخل تعمیرگاه"
        }
        viewModel = ViewModelProvider(this).get(CustomerViewModel::class.java)
        // Delivered intakes open the read-only history detail by intake id; every other status
        // opens the edit screen with both customer and intake ids.
        adapter = IntakeAdapter(emptyList()) { intake ->
            if (intake.status == "DELIVERED") {
                startActivity(
                    Intent(this, IntakeHistoryDetailActivity::class.java)
                        .putExtra("intake_id", intake.id)
                )
            } else {
                val intent = Intent(this, AddEditIntakeActivity::class.java)
                intent.putExtra("customer_id", intake.customerId)
                intent.putExtra("intake_id", intake.id)
                startActivity(intent)
            }
        }
        binding.recyclerViewIntakes.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewIntakes.adapter = adapter
        // Runs again on every emission, using the filter captured once in onCreate.
        viewModel.allActiveIntakes.observe(this) { list ->
            val filtered = when (filter) {
                "READY", "IN_PROGRESS" -> list.filter { it.status == filter }
                else -> list
            }
            // Only statuses equal to the filter string survive, so "READY" keeps just intakes
            // whose status is exactly "READY".
            buildRows(filtered)
        }
    }

    fun buildRows(intakes: List<Intake>) {
        // Runs in a coroutine tied to the activity lifecycle and makes two lookups per intake, one
        // for the customer and one for the vehicle.
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val rows = intakes.map { intake ->
                val customer = db.customerDao().getById(intake.customerId)
                val vehicle = db.vehicleDao().getById(intake.vehicleId)
                // A missing customer or vehicle becomes an empty string, so its intake still
                // shows.
                IntakeListRow(
                    intake = intake,
                    customerName = customer?.name.orEmpty(),
                    vehicleLabel = vehicle?.let { VehicleLabels.of(it.model) }.orEmpty()
                )
            }
            adapter.updateList(rows)
            binding.textEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
