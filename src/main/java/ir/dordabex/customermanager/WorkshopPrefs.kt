/*
 * Keeps the workshop profile, offered-service list, bank card and account details, backup folder
 * URI, setup flag and invoice counter in one private SharedPreferences file. Getters read straight
 * from that file on each call, and setters write through an editor with apply, so the in-memory
 * value changes at once and the disk write follows later. Invoice numbers come from a stored
 * counter. When sync is enabled, the highest numeric invoice number already in the database is
 * also taken into account, so that a new number does not repeat one that came from another device.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

object WorkshopPrefs {
    /**
     * WorkshopProfileSync opens the same file by this name, so the two must stay equal.
     */
    private const val PREFS_NAME = "workshop_prefs"
    private const val KEY_SETUP_DONE = "setup_done"
    /**
     * WorkshopProfileSync repeats these key strings in its own list, so renaming a key here
     * without changing it there stops that field from syncing.
     */
    private const val KEY_WORKSHOP_NAME = "workshop_name"
    private const val KEY_OWNER_NAME = "owner_name"
    private const val KEY_MOBILE = "mobile"
    private const val KEY_PROVINCE = "province"
    private const val KEY_CITY = "city"
    private const val KEY_ADDRESS = "address"
    private const val KEY_MAPS_LINK = "maps_link"
    private const val KEY_SERVICES = "offered_services"
    private const val KEY_BACKUP_FOLDER_URI = "backup_folder_uri"
    private const val KEY_CARD1 = "card_number_1"
    private const val KEY_CARD1_OWNER = "card_owner_1"
    private const val KEY_CARD2 = "card_number_2"
    private const val KEY_CARD2_OWNER = "card_owner_2"
    private const val KEY_ACCOUNT1 = "account_number_1"
    private const val KEY_ACCOUNT2 = "account_number_2"
    private const val KEY_CARD3 = "card_number_3"
    private const val KEY_CARD3_OWNER = "card_owner_3"
    private const val KEY_ACCOUNT3 = "account_number_3"
    private const val KEY_CARD4 = "card_number_4"
    private const val KEY_CARD4_OWNER = "card_owner_4"
    private const val KEY_ACCOUNT4 = "account_number_4"
    private const val KEY_INVOICE_COUNTER = "invoice_counter"

    /**
     * Evaluated once when the object is first used, so later changes to the catalog's branch names
     * are not picked up.
     */
    private val availableServiceCategories = ServiceCatalog.branchNames()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isSetupDone(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SETUP_DONE, false)

    fun markSetupDone(context: Context) {
        prefs(context).edit().putBoolean(KEY_SETUP_DONE, true).apply()
    }

    /**
     * A missing key reads as an empty string, not null, and the other string getters here do the
     * same.
     */
    fun getWorkshopName(context: Context): String =
        prefs(context).getString(KEY_WORKSHOP_NAME, "") ?: ""

    fun getOwnerName(context: Context): String =
        prefs(context).getString(KEY_OWNER_NAME, "") ?: ""

    fun getMobile(context: Context): String =
        prefs(context).getString(KEY_MOBILE, "") ?: ""

    fun getProvince(context: Context): String =
        prefs(context).getString(KEY_PROVINCE, "") ?: ""

    fun getCity(context: Context): String =
        prefs(context).getString(KEY_CITY, "") ?: ""

    fun getAddress(context: Context): String =
        prefs(context).getString(KEY_ADDRESS, "") ?: ""

    fun getMapsLink(context: Context): String =
        prefs(context).getString(KEY_MAPS_LINK, "") ?: ""

    fun saveWorkshopInfo(
        context: Context,
        workshopName: String,
        ownerName: String,
        mobile: String,
        province: String,
        city: String,
        address: String,
        mapsLink: String
    ) {
        // All seven fields go into one editor, so a single apply stores them together.
        prefs(context).edit()
            .putString(KEY_WORKSHOP_NAME, workshopName)
            .putString(KEY_OWNER_NAME, ownerName)
            .putString(KEY_MOBILE, mobile)
            .putString(KEY_PROVINCE, province)
            .putString(KEY_CITY, city)
            .putString(KEY_ADDRESS, address)
            .putString(KEY_MAPS_LINK, mapsLink)
            .apply()
    }

    fun getOfferedServices(context: Context): List<String> {
        // The list is stored as JSON array text, and "[]" stands in when the key was never
        // written.
        val raw = prefs(context).getString(KEY_SERVICES, "[]") ?: "[]"

        // Text that is not a JSON array makes JSONArray throw, and nothing in this method catches
        // it.
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getString(it) }
    }

    fun setOfferedServices(context: Context, services: List<String>) {
        val array = JSONArray(services)
        prefs(context).edit().putString(KEY_SERVICES, array.toString()).apply()
    }

    /**
     * Unlike the other getters, this returns null when no folder has been chosen.
     */
    fun getBackupFolderUri(context: Context): String? =
        prefs(context).getString(KEY_BACKUP_FOLDER_URI, null)

    fun setBackupFolderUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_BACKUP_FOLDER_URI, uri).apply()
    }

    fun getCard1(context: Context) = prefs(context).getString(KEY_CARD1, "") ?: ""
    fun getCard1Owner(context: Context) = prefs(context).getString(KEY_CARD1_OWNER, "") ?: ""
    fun getCard2(context: Context) = prefs(context).getString(KEY_CARD2, "") ?: ""
    fun getCard2Owner(context: Context) = prefs(context).getString(KEY_CARD2_OWNER, "") ?: ""
    fun getAccount1(context: Context) = prefs(context).getString(KEY_ACCOUNT1, "") ?: ""
    fun getAccount2(context: Context) = prefs(context).getString(KEY_ACCOUNT2, "") ?: ""
    fun getCard3(context: Context) = prefs(context).getString(KEY_CARD3, "") ?: ""
    fun getCard3Owner(context: Context) = prefs(context).getString(KEY_CARD3_OWNER, "") ?: ""
    fun getAccount3(context: Context) = prefs(context).getString(KEY_ACCOUNT3, "") ?: ""
    fun getCard4(context: Context) = prefs(context).getString(KEY_CARD4, "") ?: ""
    fun getCard4Owner(context: Context) = prefs(context).getString(KEY_CARD4_OWNER, "") ?: ""
    fun getAccount4(context: Context) = prefs(context).getString(KEY_ACCOUNT4, "") ?: ""

    /**
     * Slots 3 and 4 default to empty strings, so a call that passes only slots 1 and 2 overwrites
     * slots 3 and 4 with empty values.
     */
    fun saveBankInfo(
        context: Context,
        card1: String, card1Owner: String,
        card2: String, card2Owner: String,
        account1: String, account2: String,
        card3: String = "", card3Owner: String = "", account3: String = "",
        card4: String = "", card4Owner: String = "", account4: String = ""
    ) {
        prefs(context).edit()
            .putString(KEY_CARD1, card1)
            .putString(KEY_CARD1_OWNER, card1Owner)
            .putString(KEY_CARD2, card2)
            .putString(KEY_CARD2_OWNER, card2Owner)
            .putString(KEY_ACCOUNT1, account1)
            .putString(KEY_ACCOUNT2, account2)
            .putString(KEY_CARD3, card3)
            .putString(KEY_CARD3_OWNER, card3Owner)
            .putString(KEY_ACCOUNT3, account3)
            .putString(KEY_CARD4, card4)
            .putString(KEY_CARD4_OWNER, card4Owner)
            .putString(KEY_ACCOUNT4, account4)
            .apply()
    }

    /**
     * Only the card and account numbers are checked, so a saved owner name alone still gives
     * false.
     */
    fun hasBankInfo(context: Context): Boolean =
        getCard1(context).isNotEmpty() || getCard2(context).isNotEmpty() ||
        getCard3(context).isNotEmpty() || getCard4(context).isNotEmpty() ||
        getAccount1(context).isNotEmpty() || getAccount2(context).isNotEmpty() ||
        getAccount3(context).isNotEmpty() || getAccount4(context).isNotEmpty()

    /**
     * Example: with no stored counter and sync off, prefsVal is 1000 and fromData is 0, so 1001 is
     * returned and stored. With sync on and 1500 found in the data, 1501 is returned instead.
     */
    fun nextInvoiceNumber(context: Context): String {
        val inGroup = SyncPrefs.isEnabled(context)
        val fromData = if (inGroup) maxInvoiceNumberInData(context) else 0
        val prefsVal = prefs(context).getInt(KEY_INVOICE_COUNTER, 1000)
        val next = maxOf(prefsVal, fromData) + 1
        // Storing the new value makes the next call, and peekInvoiceNumber, start from it.
        prefs(context).edit().putInt(KEY_INVOICE_COUNTER, next).apply()
        return next.toString()
    }

    /**
     * Reads the counter without storing anything and ignores the database. With sync on, it can
     * therefore show a lower number than nextInvoiceNumber later returns.
     */
    fun peekInvoiceNumber(context: Context): String {
        val prefsVal = prefs(context).getInt(KEY_INVOICE_COUNTER, 1000)
        return (prefsVal + 1).toString()
    }

    // Highest numeric invoice number stored in intakes and service records; 0 on any failure.
    private fun maxInvoiceNumberInData(context: Context): Int {
        // GLOB keeps only values that begin with a digit, and CAST then takes the leading integer,
        // so "123A" counts as 123. UNION ALL merges both tables before MAX, and MAX returns NULL
        // when neither table has a match.
        return try {
            val db = AppDatabase.getInstance(context)
            db.openHelper.readableDatabase.query(
                "SELECT MAX(n) FROM (" +
                    "SELECT CAST(invoiceNumber AS INTEGER) AS n FROM intakes WHERE invoiceNumber GLOB '[0-9]*' " +
                    "UNION ALL " +
                    "SELECT CAST(invoiceNumber AS INTEGER) FROM service_records WHERE invoiceNumber GLOB '[0-9]*'" +
                    ")"
            ).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else 0
            }
        } catch (_: Exception) {
            0
        }
    }

    fun getAvailableServiceCategories(): List<String> = availableServiceCategories
}
