package ir.dordabex.customermanager

/**
 * ارسال مختصات کارگاه برای لایسنس.
 */
suspend fun DashboardActivity.sendLocationForLicense() {
    // Only forwards to WorkshopLocation.sendForLicense with this activity.
    WorkshopLocation.sendForLicense(this)
}
