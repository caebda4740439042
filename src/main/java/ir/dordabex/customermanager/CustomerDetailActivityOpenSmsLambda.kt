/*
 * Opens a messaging app addressed to the number through an smsto: URI with ACTION_SENDTO, without
 * sending anything itself.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.net.Uri

class CustomerDetailActivityOpenSmsLambda(private val activity: CustomerDetailActivity) : (String) -> Unit {
    override fun invoke(number: String) {
        activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")))
    }
}
