/*
 * Writes each customer form field into an Intent as an extra under one shared key prefix, and from
 * reads those extras back into a Customer, so both methods must keep the same key names and value
 * types.
 */
package ir.dordabex.customermanager

import android.content.Intent
import java.util.UUID

/**
 * شیء کمکی برای ذخیره/بازسازی فرم مشتری داخل Intent.
 * شناسه منتقل نمی‌شود و مشتری بازسازی‌شده شناسه ۰ دارد.
 */
object CustomerDraft {
    /**
     * The prefix keeps these keys apart from other extras on the same Intent; for example, the
     * name is stored under P + "name".
     */
    private const val P = "draft_"

    fun put(intent: Intent, c: Customer): Intent = intent
        .putExtra(P + "name", c.name)
        .putExtra(P + "phone", c.phone)
        .putExtra(P + "gender", c.gender)
        .putExtra(P + "phone2", c.secondaryPhone)
        .putExtra(P + "province", c.addressProvince)
        .putExtra(P + "city", c.addressCity)
        .putExtra(P + "address", c.addressDetail)
        .putExtra(P + "referral", c.referralSource)
        .putExtra(P + "note", c.note)
        .putExtra(P + "created", c.createdAt)
        .putExtra(P + "sync", c.syncId)

    fun from(intent: Intent): Customer? {
        // A missing name is taken to mean no draft was ever put, so the method returns null rather
        // than a blank customer.
        val name = intent.getStringExtra(P + "name") ?: return null
        // Missing text fields become empty strings, a missing creation time falls back to the
        // current time, and a missing sync id gets a new random UUID.
        return Customer(
            id = 0L,
            name = name,
            phone = intent.getStringExtra(P + "phone").orEmpty(),
            gender = intent.getStringExtra(P + "gender").orEmpty(),
            secondaryPhone = intent.getStringExtra(P + "phone2").orEmpty(),
            addressProvince = intent.getStringExtra(P + "province").orEmpty(),
            addressCity = intent.getStringExtra(P + "city").orEmpty(),
            addressDetail = intent.getStringExtra(P + "address").orEmpty(),
            referralSource = intent.getStringExtra(P + "referral").orEmpty(),
            note = intent.getStringExtra(P + "note").orEmpty(),
            createdAt = intent.getLongExtra(P + "created", System.currentTimeMillis()),
            syncId = intent.getStringExtra(P + "sync") ?: UUID.randomUUID().toString()
        )
    }
}
