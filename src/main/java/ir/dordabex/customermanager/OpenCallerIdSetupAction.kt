package ir.dordabex.customermanager

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class OpenCallerIdSetupAction(private val a: AppCompatActivity) : () -> Unit {
        override fun invoke() {
            // ورودی منوی پنل تماس فقط با مجوز این قابلیت باز می‌شود.
            if (EntitlementManager.requireFeature(a, EntitlementManager.Feature.CALLER_ID))
                // When requireFeature returns false, the click does nothing further here.
                a.startActivity(Intent(a, CallerIdSetupActivity::class.java))
        }
}
