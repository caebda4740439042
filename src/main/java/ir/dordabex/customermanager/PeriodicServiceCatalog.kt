/*
 * Decides whether a service name is periodic by checking four sources:
 * ServiceCatalog.isPeriodicService, a fixed legacy set, a mirror of database names, and names the
 * user marked. The last two are kept as JSON arrays in one private SharedPreferences file, read by
 * readSet and written by writeSet. The mirror is filled only by refresh, so until it succeeds the
 * other three sources decide. Names are trimmed before storing and before lookup.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * تشخیص سرویس‌های دوره‌ای از روی [ServiceCatalog]، نام‌های قدیمی، نام‌های همگام‌شده از پایگاه داده
 * و نام‌هایی که کاربر علامت زده است (ذخیره‌شده به صورت JSON در SharedPreferences).
 */
object PeriodicServiceCatalog {
	private const val PREFS_NAME = "periodic_service_prefs"
	private const val KEY_DB_MIRROR = "db_periodic_names"
	private const val KEY_USER_MARKED = "user_periodic_names"

	private val legacyPeriodicNames = setOf(
		"تعویض تسمه تایم",
		"تعویض تسمه دینام",
		"تعویض شمع",
		"شمع",
		"تعویض لنت ترمز",
		"تعویض باتری",
		"تعویض مایع خنک\u200cکننده",
		"تعویض ضدیخ",
		"تعویض فیلتر بنزین",
		"شارژ گاز کولر",
		"بالانس چرخ",
		"تنظیم باد",
		"تنظیم باد نیتروژن",
		"شستشوی انژکتور",
		"تست باتری",
		"تست آلایندگی",
		"شارژ گوی زانتیا",
	)

	private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

	private fun readSet(context: Context, key: String): Set<String> {
		// A missing key reads as an empty JSON array, giving an empty set.
		val raw = prefs(context).getString(key, "[]") ?: "[]"
		// Stored text that does not parse as a JSON array of strings yields an empty set instead
		// of an exception.
		return try {
			val arr = JSONArray(raw)
			(0 until arr.length()).map { arr.getString(it).trim() }.toSet()
		} catch (e: Exception) {
			emptySet()
		}
	}

	private fun writeSet(context: Context, key: String, values: Set<String>) {
		prefs(context).edit().putString(key, JSONArray(values.toList()).toString()).apply()
	}

	/**
	 * همگام‌سازی نام‌های پریودیک از جدول کاتالوگ (Room) در تنظیمات محلی.
	 */
	suspend fun refresh(context: Context) {
		val names = try {
			AppDatabase.getInstance(context).serviceCatalogDao().getPeriodicServiceNames()
		} catch (e: Exception) {
			// If the query throws, the earlier mirror stays as it was.
			return
		}
		try {
			writeSet(context, KEY_DB_MIRROR, names.map { it.trim() }.toSet())
		} catch (e: Exception) {
		}
	}

	fun setUserMarked(context: Context, serviceName: String, periodic: Boolean) {
		val name = serviceName.trim()
		// Blank names are neither stored nor removed.
		if (name.isEmpty()) return
		val current = readSet(context, KEY_USER_MARKED).toMutableSet()
		if (periodic) current.add(name) else current.remove(name)
		writeSet(context, KEY_USER_MARKED, current)
	}

	fun isUserMarked(context: Context, serviceName: String): Boolean {
		return serviceName.trim() in readSet(context, KEY_USER_MARKED)
	}

	/**
	 * Blank input is never periodic; otherwise any one of the four sources is enough.
	 */
	fun isPeriodic(context: Context, service: String): Boolean {
		val name = service.trim()
		if (name.isEmpty()) return false
		return ServiceCatalog.isPeriodicService(name) ||
			name in legacyPeriodicNames ||
			name in readSet(context, KEY_DB_MIRROR) ||
			name in readSet(context, KEY_USER_MARKED)
	}

	fun periodicOnes(context: Context, services: List<String>): List<String> {
		// Both stored sets are read once for the whole list, not once per name.
		val mirror = readSet(context, KEY_DB_MIRROR)
		val user = readSet(context, KEY_USER_MARKED)
		// Example: ["  تعویض شمع ", "", "تعویض شمع"] trims, drops the blank and collapses
		// duplicates to ["تعویض شمع"], which passes through the legacy set.
		return services
			.map { it.trim() }
			.filter { it.isNotEmpty() }
			.distinct()
			.filter { name ->
				ServiceCatalog.isPeriodicService(name) ||
					name in legacyPeriodicNames ||
					name in mirror ||
					name in user
			}
	}

	/**
	 * True when at least one given service passes the periodic check.
	 */
	fun shouldCreateReminder(context: Context, services: List<String>): Boolean = periodicOnes(context, services).isNotEmpty()
}
