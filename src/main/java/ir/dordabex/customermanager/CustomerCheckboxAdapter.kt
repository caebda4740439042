package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ir.dordabex.customermanager.databinding.ItemCustomerCheckboxBinding

/**
 * فهرست مشتریان با چک‌باکس برای انتخاب گیرندگان پیامک گروهی.
 * [onSelectionChanged] پس از هر تغییر انتخاب یا فهرست صدا زده می‌شود.
 */
class CustomerCheckboxAdapter(
    private var customers: List<Customer>,
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<CustomerCheckboxAdapter.ViewHolder>() {

    /** Keyed by customer id so ticks survive view recycling and list refreshes. */
    private val selectedIds = mutableSetOf<Long>()

    class ViewHolder(val binding: ItemCustomerCheckboxBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemCustomerCheckboxBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val customer = customers[position]
        holder.binding.textName.text = customer.name
        holder.binding.textPhone.text = customer.phone
        // Detach the old listener first, or setting isChecked on a recycled holder would toggle
        // the previous customer's id.
        holder.binding.checkboxSelect.setOnCheckedChangeListener(null)
        holder.binding.checkboxSelect.isChecked = customer.id in selectedIds
        holder.binding.checkboxSelect.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) selectedIds.add(customer.id) else selectedIds.remove(customer.id)
            onSelectionChanged()
        }
        holder.binding.root.setOnClickListener { holder.binding.checkboxSelect.toggle() }
    }

    override fun getItemCount() = customers.size

    /** A new list keeps the ticks of customers still in it and drops the rest. */
    fun updateList(newList: List<Customer>) {
        customers = newList
        selectedIds.retainAll(newList.map { it.id }.toSet())
        notifyDataSetChanged()
        onSelectionChanged()
    }

    fun selectAll() {
        selectedIds.addAll(customers.map { it.id })
        notifyDataSetChanged()
        onSelectionChanged()
    }

    fun clearSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChanged()
    }

    /** False for an empty list, so "select all" is offered rather than "clear". */
    fun areAllSelected(): Boolean =
        customers.isNotEmpty() && customers.all { it.id in selectedIds }

    /** In list order, not the order in which rows were ticked. */
    fun getSelectedCustomers(): List<Customer> = customers.filter { it.id in selectedIds }
}
