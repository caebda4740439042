package ir.dordabex.customermanager

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * وضعیت فرم ثبت/ویرایش مشتری در SavedStateHandle نگه داشته می‌شود.
 */
class CustomerFormViewModel(app: Application, private val h: SavedStateHandle) : AndroidViewModel(app) {

    // ---- انتخاب استان/شهر ----
    var province: String
        get() = h["cu_province"] ?: ""
        set(v) = h.set("cu_province", v)
    var city: String
        get() = h["cu_city"] ?: ""
        set(v) = h.set("cu_city", v)
    var createdCustomerId: Long
        get() = h["cu_created"] ?: 0
        set(v) = h.set("cu_created", v)
    var referralIndex: Int
        get() = h["cu_ref"] ?: -1
        set(v) = h.set("cu_ref", v)

    /**
     * Shares the cu_created key with createdCustomerId, so setting that property updates this
     * LiveData.
     */
    val createdLive: LiveData<Long> = h.getLiveData("cu_created", 0L)
    val updatedLive: LiveData<Boolean> = h.getLiveData("cu_updated", false)
    val duplicateLive: LiveData<Long> = h.getLiveData("cu_dup", 0L)
    val duplicateName: String get() = h["cu_dup_name"] ?: ""
    val duplicateIsEdit: Boolean get() = h["cu_dup_edit"] ?: false

    /** آیا کاربر شماره مشترک را تأیید کرده است */
    var sharedPhoneOk: Boolean
        get() = h["cu_shared_ok"] ?: false
        set(v) = h.set("cu_shared_ok", v)

    /** نام مشتریِ موجودِ هم‌نام + اعلان ادامه ثبت */
    val sameNameLive: LiveData<String> = h.getLiveData("cu_same_name", "")
    val proceedLive: LiveData<Boolean> = h.getLiveData("cu_proceed", false)

    /**
     * After state restore, a stored created id or update flag reopens the gate as already
     * succeeded.
     */
    val gate = SaveGate().apply { restore(createdCustomerId > 0 || (h["cu_updated"] ?: false)) }

    // ---- عملیات ----

    fun clearDuplicate() { h.set("cu_dup", 0L) }

    /** پس از رد هشدار هم‌نام، اعلان خنثی شود */
    fun clearSameName() { h.set("cu_same_name", "") }

    /** اعلان ادامه ثبت یک‌بار مصرف است */
    fun consumeProceed() { h.set("cu_proceed", false) }

    /**
     * ذخیره/ثبت:
     *  - ثبت جدید: ابتدا شماره مشترک و سپس نام مشابه بررسی می‌شود؛ در صورت تداخل هشدار اعلام می‌شود،
     *    وگرنه اعلان ادامه ثبت داده می‌شود.
     *  - ویرایش: شماره مشترک بررسی و سپس مشتری به‌روزرسانی می‌شود.
     */
    fun save(
        customer: Customer,
        isNew: Boolean,
        sharedPhoneChecked: Boolean = false,
        sameNameConfirmed: Boolean = false
    ) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                val dao = AppDatabase.getInstance(app).customerDao()
                // One load of phone owners serves both the phone and the name checks.
                val owners = withContext(Dispatchers.IO) { dao.phoneOwners() }

                // --- هشدار شماره مشترک ---
                if (!sharedPhoneChecked) {
                    // The secondary phone is checked only when the primary has no match.
                    val other = DuplicateRules.findPhoneMatch(customer.phone, owners, customer.id)
                        ?: DuplicateRules.findPhoneMatch(customer.secondaryPhone, owners, customer.id)
                    if (other != null) {
                        gate.fail()
                        h.set("cu_dup_name", other.name)
                        h["cu_dup_edit"] = !isNew
                        // cu_dup is set last so a duplicateLive observer finds the name and edit
                        // flag already stored.
                        h["cu_dup"] = other.customerId
                        return@launch
                    }
                }

                // --- هشدار نام مشابه (فقط ثبت جدید) ---
                if (isNew && !sameNameConfirmed) {
                    val same = DuplicateRules.findNameMatch(customer.name, owners)
                    if (same != null) {
                        gate.fail()
                        h.set("cu_same_name", same.name)
                        return@launch
                    }
                }

                // A new customer is not inserted here; cu_proceed asks the observer to continue,
                // and consumeProceed clears it.
                if (isNew) {
                    // مشتری جدید: اعلان ادامه ثبت
                    gate.fail()
                    h["cu_proceed"] = true
                } else {
                    withContext(Dispatchers.IO) { dao.update(customer) }
                    gate.succeed()
                    h["cu_updated"] = true
                }
            } catch (e: Exception) {
                // Any failure, including the database read, fails the gate and leaves the stored
                // flags unchanged.
                gate.fail()
                Toast.makeText(app, "ذخیره ممکن نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            }
        }
    }
}
