package ir.dordabex.customermanager

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityMainBinding

/**
 * زبانهٔ مشتریان: فهرست مشتریان با آخرین پذیرش، خدمت و نوبت فعال، جستجو و شمارنده‌های سررسید.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var viewModel: CustomerViewModel
    private lateinit var adapter: CustomerAdapter

    /** Latest full list from the view model; the search filters this list. */
    private var allItems: List<CustomerListItem> = emptyList()

    /** Ids found by the current search, or null while the search box is empty. */
    private var foundIds: Set<Long>? = null

    /** The search queries being observed: the typed text and its other digit form. */
    private var searchSources: List<LiveData<List<Customer>>> = emptyList()
    private val searchResults = MediatorLiveData<Set<Long>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The shared top bar carries the title, so the layout's own toolbar stays hidden.
        binding.toolbar.visibility = View.GONE
        BottomNavHelper.setup(this, BottomNavTab.CUSTOMERS)

        viewModel = ViewModelProvider(this)[CustomerViewModel::class.java]

        adapter = CustomerAdapter(
            emptyList(),
            onClick = { customer ->
                startActivity(
                    Intent(this, CustomerDetailActivity::class.java).putExtra("customer_id", customer.id)
                )
            },
            onCall = { customer ->
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                AppLock.expectReturn()
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${customer.phone}")))
            },
            onSms = { customer ->
                AppLock.expectReturn()
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${customer.phone}")))
            },
            onEdit = { customer ->
                startActivity(
                    Intent(this, AddEditCustomerActivity::class.java).putExtra("customer_id", customer.id)
                )
            },
        )
        binding.recyclerViewCustomers.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewCustomers.adapter = adapter

        binding.fabAddCustomer.setOnClickListener {
            startActivity(Intent(this, AddEditCustomerActivity::class.java))
        }

        viewModel.customerListItems.observe(this) { items ->
            allItems = items
            updateStats(items)
            showList()
        }
        searchResults.observe(this) { ids ->
            foundIds = ids
            showList()
        }

        binding.editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { search(s?.toString().orEmpty().trim()) }
        })
    }

    /**
     * Swaps the observed queries for a new text. Phone numbers may be stored with English or
     * Persian digits, so the text is also searched in its other digit form.
     */
    private fun search(query: String) {
        searchSources.forEach { searchResults.removeSource(it) }
        if (query.isEmpty()) {
            searchSources = emptyList()
            foundIds = null
            showList()
            return
        }
        val forms = listOf(query, SearchUtils.alternativeDigits(query)).distinct()
        val found = HashMap<Int, Set<Long>>()
        searchSources = forms.map { viewModel.search(it) }
        searchSources.forEachIndexed { index, source ->
            searchResults.addSource(source) { customers ->
                found[index] = customers.map { it.id }.toSet()
                searchResults.value = found.values.flatten().toSet()
            }
        }
    }

    private fun showList() {
        val ids = foundIds
        // The list keeps the view model's order (latest visit first) while searching too.
        adapter.updateList(if (ids == null) allItems else allItems.filter { it.customer.id in ids })
    }

    /** Counters over all customers: total, services due soon and services past due. */
    private fun updateStats(items: List<CustomerListItem>) {
        val statuses = items.map { DueStatusHelper.getStatus(it.latestService?.dueDate ?: 0L) }
        binding.textStatCount.text = PersianDateUtils.toPersianDigits(items.size.toString())
        binding.textStatNear.text =
            PersianDateUtils.toPersianDigits(statuses.count { it == DueStatus.NEAR }.toString())
        binding.textStatOverdue.text =
            PersianDateUtils.toPersianDigits(statuses.count { it == DueStatus.OVERDUE }.toString())
    }
}
