/*
 * Builds the texts of two customer notifications: vehicle admitted and vehicle ready for delivery.
 * Both have the same four parts: a greeting line from GreetingHelper ending in a comma, a vehicle
 * line with an optional plate phrase, a courtesy line, and the workshop name as the signature.
 */
package ir.dordabex.customermanager

import android.content.Context

object IntakeMessageHelper {

    /**
     * Falls back to a fixed default name when the saved workshop name is empty.
     */
    private fun workshopName(context: Context): String =
        WorkshopPrefs.getWorkshopName(context).ifEmpty { "تعمیرگاه نمونه" }

    /** Message text for a vehicle that has been admitted (پذیرش). */
    fun buildIntakeMessage(context: Context, customer: Customer, vehicle: Vehicle): String {
        // The plate phrase ends with a space so it joins the following words; with no plate it is
        // omitted entirely.
        val plateStr = if (vehicle.plateNumber.isNotEmpty()) {
            "با پلاک ${PlateHelper.displayWithIran(vehicle.plateNumber)} "
        } else ""
        val wsName = workshopName(context)
        return buildString {
            appendLine("${GreetingHelper.titleFor(customer)}،")
            appendLine("خودروی شما $plateStr"+"در $wsName پذیرش شد.")
            appendLine("از اعتماد شما سپاسگزاریم.")
            // Uses append rather than appendLine, so the message has no trailing newline.
            append(wsName)
        }
    }

    /** Message text for a vehicle that is ready for delivery (آماده تحویل). */
    fun buildReadyMessage(context: Context, customer: Customer, vehicle: Vehicle): String {
        val plateStr = if (vehicle.plateNumber.isNotEmpty()) {
            "با پلاک ${PlateHelper.displayWithIran(vehicle.plateNumber)} "
        } else ""
        val wsName = workshopName(context)
        return buildString {
            appendLine("${GreetingHelper.titleFor(customer)}،")
            appendLine("خودروی شما $plateStr"+"آماده تحویل است.")
            appendLine("منتظر مراجعه شما هستیم.")
            append(wsName)
        }
    }
}
