/*
 * Opens the dialer with the given number through a tel: URI, so the user still confirms the call.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.net.Uri

class CustomerDetailActivityDialLambda(private val activity: CustomerDetailActivity) : (String) -> Unit {
    override fun invoke(number: String) {
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }
}
