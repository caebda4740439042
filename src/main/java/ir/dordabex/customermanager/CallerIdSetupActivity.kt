/*
 * Walks the user through turning on caller identification. It checks the feature entitlement and
 * requires Android 10 (API 29) or later, asks for contact-reading permission if it is missing, and
 * then requests the call screening role from RoleManager. Both result launchers are registered as
 * fields, so they exist before the activity starts. The permission callback and the
 * already-granted branch both lead into requestRole. The role callback stores in
 * CallScreeningPrefs whether the role is now held, and every path ends by finishing the activity.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * ‏راه‌اندازی شناسه تماس‌گیرنده: درخواست مجوز مخاطبین و سپس نقش CALL_SCREENING
 * از RoleManager.
 */
class CallerIdSetupActivity : AppCompatActivity() {

    // نتیجهٔ مجوز مخاطبین هر چه باشد، درخواست نقش ادامه می‌یابد.
    private val contactsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        requestRole()
    }

    /**
     * On return from the system role dialog the result code is ignored and the role is queried
     * again, so the stored flag follows what RoleManager reports.
     */
    private val rolePermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The SDK check keeps the RoleManager call off pre-Q devices, and a null service counts as
        // not granted.
        val granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        CallScreeningPrefs.setEnabled(this, granted)
        Toast.makeText(
            this,
            if (granted) "شناسه تماس‌گیرنده روشن شد"
            else "برای روشن شدن، باید «شناسایی تماس» را تأیید کنید",
            Toast.LENGTH_LONG
        ).show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before any prompt, so a missing entitlement exits without asking for any
        // permission.
        if (!EntitlementManager.requireFeature(this, EntitlementManager.Feature.CALLER_ID)) {
            finish()
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(this, "این گوشی از شناسایی تماس پشتیبانی نمی‌کند (اندروید ۱۰ به بالا لازم است)", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            contactsPermission.launchLocked(Manifest.permission.READ_CONTACTS)
        } else {
            requestRole()
        }
    }

    private fun requestRole() {
        val rm = getSystemService(RoleManager::class.java)
        // With no RoleManager or an unavailable role, the flow ends with a message and the stored
        // flag is left unchanged.
        if (rm == null || !rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            Toast.makeText(this, "این دستگاه از شناسایی تماس پشتیبانی نمی‌کند", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // A role that is already held skips the system dialog but still records the enabled state.
        if (rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            CallScreeningPrefs.setEnabled(this, true)
            Toast.makeText(this, "شناسه تماس‌گیرنده روشن است", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        rolePermission.launchLocked(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
    }
}
