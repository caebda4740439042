package ir.dordabex.customermanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * دروازهٔ ارسال پیامک. دو حالت:
 *
 * ۱) مدیر گروه، یا کاربری که در گروه نیست  →  SmsManager.sendMultipartTextMessage مستقیم.
 * ۲) کارمندی که در گروه شرکت است  →  درخواست در صف sms_relay ثبت می‌شود و مدیرِ گروه
 *    از گوشی خودش می‌فرستد؛ فقط برای شمارهٔ مشتریِ همان گروه.
 *
 * در حالت ۲ اگر مقصد یک «مشتری» شناخته‌شدهٔ همین گروه نباشد، پیامک فرستاده نمی‌شود
 * و درخواستِ قدیمی‌تر از ۲۴ ساعت منقضی می‌شود.
 */
object SmsGateway {

    /**
     * One SharedPreferences file holds both the SIM choice and the flag recording that the SIM
     * question was already asked.
     */
    private const val SIM_PREFS = "sms_sim_prefs"
    private const val KEY_SIM = "sim_choice"
    private const val KEY_FIRST_ASKED = "first_sim_asked"

    fun getSimChoice(ctx: Context): Int {
        // An unset value reads as 0. Stored values pass through sanitize, so callers only get
        // values that SimChoiceRules accepts.
        val raw = ctx.getSharedPreferences(SIM_PREFS, Context.MODE_PRIVATE).getInt(KEY_SIM, 0)
        return SimChoiceRules.sanitize(raw)
    }

    fun setSimChoice(ctx: Context, choice: Int) {
        ctx.getSharedPreferences(SIM_PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_SIM, SimChoiceRules.sanitize(choice)).apply()
    }

    /** لیست سیم‌کارت‌های فعال ازسوی سیستم — خالی اگر مجوز نبود یا خطایی رخ داد. */
    fun activeSims(ctx: Context): List<SimChoiceRules.Sim> {
        // Without READ_PHONE_STATE the subscription list is not read. A nonzero SIM choice then
        // finds no SIM and `manager` throws.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        return try {
            val sm = ctx.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
            val list = sm.activeSubscriptionInfoList ?: emptyList()
            list.map {
                SimChoiceRules.Sim(
                    slot = it.simSlotIndex + 1,          // اسلات فیزیکی ۰/۱ → ۱/۲ (همان شمارهٔ روی گوشی)
                    subscriptionId = it.subscriptionId,
                    carrier = it.carrierName?.toString() ?: ""
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * SmsManager مناسب همین گوشی. در حالت پیش‌فرض همان getDefault؛ اگر سیم‌کارتِ انتخاب‌شده
     * پیدا نشد، SimUnavailableException پرتاب می‌شود و چیزی فرستاده نمی‌شود.
     */
    fun manager(ctx: Context): SmsManager {
        val choice = getSimChoice(ctx)
        // Choice 0 uses the system default SIM and needs no subscription lookup or phone-state
        // permission.
        if (choice == 0) return SmsManager.getDefault()
        // If the configured slot is missing, this throws instead of using another SIM.
        val sim = SimChoiceRules.pick(choice, activeSims(ctx))
            ?: throw SimUnavailableException()
        return try {
            SmsManager.getSmsManagerForSubscriptionId(sim.subscriptionId)
        } catch (e: Exception) {
            // Any failure to get the manager surfaces as SimUnavailableException, so callers
            // handle a single type.
            throw SimUnavailableException()
        }
    }

    /**
     * سیم‌کارتِ تنظیم‌شده در دسترس نیست. هرگز سیمِ دیگری جانشین سیمِ تنظیم‌شده نمی‌شود.
     */
    class SimUnavailableException :
        IllegalStateException("سیم‌کارت انتخاب‌شده برای پیامک در دسترس نیست؛ در تنظیمات، «سیم‌کارت ارسال پیامک» را بررسی کنید")

    private fun toastSimProblem(ctx: Context) {
        val appCtx = ctx.applicationContext
        /**
         * The Toast is posted to the main looper because `send` may run off the main thread. The
         * application context keeps no Activity alive.
         */
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            Toast.makeText(
                appCtx,
                "سیم‌کارت انتخاب‌شده برای پیامک در دسترس نیست؛ در تنظیمات، " +
                    "«سیم‌کارت ارسال پیامک» را بررسی کنید",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** آیا به‌جای ارسال مستقیم باید به مدیر درخواست بدهیم؟ */
    fun shouldRelay(ctx: Context): Boolean =
        RoleGuard.inGroup(ctx) && !WorkspacePrefs.isOwner(ctx)

    fun sendsDirectly(ctx: Context): Boolean = !shouldRelay(ctx)

    /** آیا انتخاب سیم‌کارت قبلاً یک‌بار پرسیده شده است؟ */
    fun firstTimeAsked(ctx: Context): Boolean =
        ctx.getSharedPreferences(SIM_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_ASKED, false)

    fun markFirstTimeAsked(ctx: Context) {
        ctx.getSharedPreferences(SIM_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FIRST_ASKED, true).apply()
    }

    /** تعداد اسلات‌های سیم‌کارت همین گوشی؛ در صورت خطا ۱. */
    fun phoneSlots(ctx: Context): Int {
        return try {
            val tm = ctx.getSystemService(TelephonyManager::class.java)
            // activeModemCount exists from API 30. Older releases use phoneCount.
            if (tm == null) 1 else if (Build.VERSION.SDK_INT >= 30) tm.activeModemCount else tm.phoneCount
        } catch (e: Exception) { 1 }
    }

    /** ارسال پیامک چندبخشی. در حالت درخواست از مدیر فقط صف می‌شود و کارگر همگام‌سازی آن را می‌فرستد. */
    fun send(ctx: Context, phone: String, parts: ArrayList<String>) {
        if (!shouldRelay(ctx)) {
            // ارسال مستقیم. اگر سیمِ تنظیم‌شده در دسترس نباشد، کاربر خبردار می‌شود و خطا دوباره پرتاب می‌شود.
            try {
                manager(ctx).sendMultipartTextMessage(phone, null, parts, null, null)
            } catch (e: SimUnavailableException) {
                toastSimProblem(ctx)
                // The exception is rethrown so the caller knows nothing was sent.
                throw e
            }
            return
        }
        val now = System.currentTimeMillis()
        // The parts are joined back into one body. processRelay splits it again with
        // divideMessage.
        AppDatabase.getInstance(ctx).openHelper.writableDatabase.execSQL(
            "INSERT INTO sms_relay(syncId, phone, body, status, senderName, createdAt) VALUES(?,?,?,?,?,?)",
            arrayOf(UUID.randomUUID().toString(), phone, parts.joinToString(""), "PENDING",
                WorkspacePrefs.displayName(ctx), now)
        )
        SyncWorker.kick(ctx)
        // lastToastAt is shared by all calls. Queued sends at t, t+3s and t+6s show a toast only
        // at t and t+6s.
        if (now - lastToastAt > 5_000) {   // حداکثر هر ۵ ثانیه یک اعلان
            lastToastAt = now
            val appCtx = ctx.applicationContext
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                Toast.makeText(appCtx, "پیامک از گوشی مدیر تعمیرگاه فرستاده می‌شود", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** درخواست‌های صف‌شده را می‌فرستد: فقط برای مشتریان همین گروه و تا ۲۴ ساعت پس از ثبت. */
    fun processRelay(ctx: Context) {
        val dbh = AppDatabase.getInstance(ctx)
        val pending = mutableListOf<Triple<Long, String, String>>()
        val meta = HashMap<Long, Long>()
        // Each run handles at most the 30 oldest pending rows by id. The rest wait for a later
        // run.
        dbh.openHelper.writableDatabase.query(
            "SELECT id, phone, body, createdAt FROM sms_relay WHERE status = 'PENDING' ORDER BY id LIMIT 30")
            .use { c ->
                while (c.moveToNext()) {
                    pending += Triple(c.getLong(0), c.getString(1), c.getString(2))
                    meta[c.getLong(0)] = c.getLong(3)
                }
            }
        val now = System.currentTimeMillis()
        for ((id, phone, body) in pending) {
            val isCustomer = dbh.openHelper.writableDatabase
                .query("SELECT 1 FROM customers WHERE phone = ? LIMIT 1", arrayOf(phone))
                .use { it.moveToFirst() }
            val status = when {
                !isCustomer            -> "REJECTED"   // مقصد مشتری همین گروه نیست → فرستاده نمی‌شود
                // The customer check comes first, so an old row for an unknown number is REJECTED,
                // not EXPIRED. A missing createdAt counts as age 0. 86_400_000 ms is 24 × 60 × 60
                // × 1000.
                now - (meta[id] ?: now) > 86_400_000L -> "EXPIRED"   // بیش از ۲۴ ساعت گذشته است
                else -> try {
                    val sm = manager(ctx)
                    sm.sendMultipartTextMessage(phone, null, sm.divideMessage(body), null, null)
                    "SENT"
                } catch (e: Exception) { "FAILED" }
            }
            // Every processed row leaves PENDING, so it is never picked up again. sentAt is set
            // whatever the outcome.
            dbh.openHelper.writableDatabase.execSQL(
                "UPDATE sms_relay SET status = ?, sentAt = ? WHERE id = ?", arrayOf(status, now, id))
        }
    }

    private const val RELAY_MAX_AGE_MS = 24L * 60 * 60 * 1000
    @Volatile private var lastToastAt = 0L
}
