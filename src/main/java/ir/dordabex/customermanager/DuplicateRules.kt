package ir.dordabex.customermanager

/**
 * قواعد تشخیص تکرار: شمارهٔ تلفن مشترک، نام یکسان و پلاک تکراری. خالص، بدون اندروید.
 */
object DuplicateRules {

    /** شناسه، نام و شماره‌های یک مشتری (از [CustomerDao.phoneOwners]). */
    data class PhoneOwner(
        val customerId: Long,
        val name: String,
        val phone: String,
        val secondaryPhone: String
    )

    /** خودرویی که پلاکش با پلاک واردشده جور است (از [VehicleDao.plateCandidates]). */
    data class PlateOwner(
        val vehicleId: Long,
        val customerId: Long,
        val model: String,
        val plateNumber: String
    )

    /**
     * کلید مقایسهٔ شماره: فقط ارقام (فارسی/عربی به انگلیسی) و از آن ده رقم آخر، تا
     * «۰۹۱۲…»، «+۹۸۹۱۲…» و «۹۱۲…» یکی شوند. شمارهٔ کوتاه‌تر همهٔ ارقامش را نگه می‌دارد.
     */
    fun phoneKey(raw: String): String =
        SearchUtils.normalizeDigits(raw).filter { it in '0'..'9' }.takeLast(10)

    /**
     * اولین مشتریِ دیگری (غیر از [excludeCustomerId]) که شمارهٔ اصلی یا دومش همان [typed] است.
     * شمارهٔ کمتر از ده رقم بررسی نمی‌شود.
     */
    fun findPhoneMatch(typed: String, owners: List<PhoneOwner>, excludeCustomerId: Long = 0L): PhoneOwner? {
        val key = phoneKey(typed)
        if (key.length < 10) return null
        return owners.firstOrNull {
            it.customerId != excludeCustomerId &&
                (phoneKey(it.phone) == key || phoneKey(it.secondaryPhone) == key)
        }
    }

    /** نام برای مقایسه: ی/ک عربی به فارسی، نیم‌فاصله و فاصله‌های پشت‌سرهم به یک فاصله. */
    fun normalizeName(name: String): String =
        name.replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک')
            .replace('\u200c', ' ')
            .trim().replace(Regex("\\s+"), " ")
            .lowercase()

    /** اولین مشتری با همان نام (پس از یکسان‌سازی)؛ نام خالی تکراری حساب نمی‌شود. */
    fun findNameMatch(name: String, owners: List<PhoneOwner>): PhoneOwner? {
        val key = normalizeName(name)
        if (key.isEmpty()) return null
        return owners.firstOrNull { normalizeName(it.name) == key }
    }

    /** پلاک برای مقایسه: ارقام انگلیسی، بدون فاصله، ی/ک فارسی. */
    fun normalizePlate(plate: String): String =
        SearchUtils.normalizeDigits(plate)
            .replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک')
            .filterNot { it.isWhitespace() || it == '\u200c' }
            .uppercase()

    /**
     * دو الگوی LIKE برای محدود کردن نامزدها در SQL: گروه رقمی اول در ابتدای پلاک و گروه رقمی آخر
     * در انتهای آن. پلاکی که کمتر از دو گروه رقمی دارد الگویی ندارد (فهرست خالی).
     */
    fun plateSqlHints(plate: String): List<String> {
        val groups = Regex("[0-9]+").findAll(SearchUtils.normalizeDigits(plate)).map { it.value }.toList()
        if (groups.size < 2) return emptyList()
        return listOf(groups.first() + "%", "%" + groups.last())
    }

    /** اولین خودروی دیگری (غیر از [excludeVehicleId]) که پلاکش پس از یکسان‌سازی همان [plate] است. */
    fun findPlateMatch(plate: String, candidates: List<PlateOwner>, excludeVehicleId: Long = 0L): PlateOwner? {
        val key = normalizePlate(plate)
        if (key.isEmpty()) return null
        return candidates.firstOrNull { it.vehicleId != excludeVehicleId && normalizePlate(it.plateNumber) == key }
    }
}
