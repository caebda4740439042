package ir.dordabex.customermanager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.dordabex.stub.PurchaseArea
import ir.dordabex.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText

/** Licence, subscription, purchase and server messages through the app's own code against the stub. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val ctx: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() {
        StubServer.start()
    }

    /** CustomerApp's update check, begun on the first screen's resume, ends within the test; the app's database and WorkManager go with it. */
    @After
    fun endTheApp() {
        waitUntil("update check") { UpdateManager.pendingFor(ctx) != null }
        TestSupport.closeDatabase()
        TestSupport.resetWorkManager()
    }

    /** When [screen] has opened the update screen (the stub offers a newer version), the user taps «بعداً» there and comes back. */
    private fun closeUpdateScreen(screen: ActivityController<out Activity>): Boolean {
        val next = shadowOf(screen.get()).peekNextStartedActivity()
        if (next?.component?.className != UpdateActivity::class.java.name) return false
        shadowOf(screen.get()).nextStartedActivity
        screen.pause()
        putOffUpdate(next)
        screen.resume()
        return true
    }

    /** Opens [cls] as the system would; CustomerApp opens the update screen over it, which the user puts off. */
    private fun <A : Activity> open(cls: Class<A>): ActivityController<A> =
        Robolectric.buildActivity(cls).setup().also { s -> waitUntil("update screen") { closeUpdateScreen(s) } }

    /**
     * Waits on [screen] for the dialog showing [text]. The update screen or another of the screen's one-time
     * dialogs may come first and hold it back: the user closes that one («بعداً», back) and comes back.
     */
    private fun awaitDialog(screen: ActivityController<out Activity>, text: String) = waitUntil(text) {
        val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (shown == null) closeUpdateScreen(screen)
        else if (withText(shown.window!!.decorView, text) == null) { shown.onBackPressed(); screen.pause().resume() }
        shown != null && withText(shown.window!!.decorView, text) != null
    }

    private fun dashboard(): ActivityController<DashboardActivity> {
        WorkshopPrefs.markSetupDone(ctx)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup()
    }

    @Test
    fun subscriptionShowsTheFreePlanAndItsLimits() {
        val a = open(SubscriptionActivity::class.java).get()
        assertEquals("نسخه رایگان", a.findViewById<TextView>(R.id.textPlan).text.toString())
        assertEquals("آزمایشی", a.findViewById<TextView>(R.id.textStatus).text.toString())
        assertEquals("5 پذیرش از 5 پذیرش رایگان باقی مانده", a.findViewById<TextView>(R.id.textExpiry).text.toString())
        assertEquals("محیط برنامه + حداکثر ۵ پذیرش آزمایشی", a.findViewById<TextView>(R.id.textFeatures).text.toString())
    }

    @Test
    fun activationWithAKeyIsRefused() {
        val root = open(LicenseActivationActivity::class.java).get().window.decorView
        views(root).filterIsInstance<EditText>().single().setText("TS-1234-5678")
        withText(root, "فعال‌سازی")!!.performClick()
        waitUntil { withText(root, "کلید لایسنس نامعتبر است") != null }
        // The refused key is not kept, so the app stays on the free plan.
        assertFalse(LicenseChecker.hasLicenseKey(ctx))
        assertTrue(EntitlementManager.isFree(ctx))
    }

    /** Coarse location allowed; with [fix] the network provider has a fresh one, without it no provider is on. */
    private fun giveLocation(fix: Boolean = true) {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, fix)
        if (fix) shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 35.7; longitude = 51.4; accuracy = 40f; time = System.currentTimeMillis()
        })
    }

    /** Picks the first plan, accepts the terms and pays; returns the screen and its order id. */
    private fun checkout(fix: Boolean = true): Pair<ActivityController<PurchaseActivity>, String> {
        giveLocation(fix)
        val controller = open(PurchaseActivity::class.java)
        val a = controller.get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerPlans)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        list.layout(0, 0, 1080, list.measuredHeight)
        val names = views(list).filter { it.id == R.id.textPlanName }.map { (it as TextView).text.toString() }
        assertEquals(listOf("پایه", "حرفه‌ای", "گروهی"), names)
        list.getChildAt(0).performClick()
        val terms = views(a.window.decorView).filterIsInstance<CheckBox>().single()
        waitUntil { terms.isEnabled }
        terms.isChecked = true
        a.findViewById<EditText>(R.id.editReferralCode).setText(PurchaseArea.DIRECT_SALE_CODE)
        a.findViewById<View>(R.id.buttonPurchase).performClick()
        val error = a.findViewById<TextView>(R.id.textPurchaseError)
        waitUntil { shadowOf(a).peekNextStartedActivity() != null || error.visibility == View.VISIBLE }
        assertEquals("", if (error.visibility == View.VISIBLE) error.text.toString() else "")
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val orderId = PendingPurchase.orderId(ctx)!!
        assertEquals("https://api.licensing.example/pay/$orderId", browser.dataString)
        return controller to orderId
    }

    /** Test only: pays the stand-in's order and gives it a key; nothing in stubs/ ever does this. */
    @Suppress("UNCHECKED_CAST")
    private fun markPaid(orderId: String, key: String) = synchronized(PurchaseArea::class.java) {
        val orders = PurchaseArea::class.java.getDeclaredField("ORDERS").apply { isAccessible = true }.get(null)
        (orders as Map<String, MutableMap<String, Any?>>).getValue(orderId).putAll(mapOf("status" to "PAID", "license_key" to key))
    }

    @Test
    fun paidOrderActivatesAsFarAsTheRefusingLicenceServerLets() {
        val (controller, orderId) = checkout()
        markPaid(orderId, "TS-PAID-0001")
        // Back from the gateway: the order is checked again and its key activated.
        controller.pause().resume()
        waitUntil { controller.get().isFinishing }
        assertEquals("TS-PAID-0001", LicenseChecker.getLicenseKey(ctx))
        assertNull(PendingPurchase.orderId(ctx))
        // The licence server refuses the key: no receipt, no paid feature.
        assertEquals("INVALID", LicenseChecker.getCachedStatus(ctx))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertFalse(EntitlementManager.isFeatureAllowed(ctx, EntitlementManager.Feature.REPORTS))
    }

    @Test
    fun dashboardTakesThePaidOrdersKeyAndLaterSendsTheWorkshopLocation() {
        // Bought with no location fix yet: the workshop's location is left to send later.
        val (_, orderId) = checkout(fix = false)
        val dashboard = dashboard()
        awaitDialog(dashboard, "تخفیف روغن موتور")
        tapDialog("باشه")
        // Unpaid: the order stays pending and no key is taken.
        assertEquals(orderId, PendingPurchase.orderId(ctx))
        assertFalse(LicenseChecker.hasLicenseKey(ctx))
        // Paid at the gateway (test only): the next return to the dashboard takes its key.
        markPaid(orderId, "TS-PAID-0002")
        dashboard.pause().resume()
        waitUntil { PendingPurchase.orderId(ctx) == null }
        assertEquals("TS-PAID-0002", LicenseChecker.getLicenseKey(ctx))
        // Three days on, with a fix and the permission given, the dashboard sends the location without asking.
        giveLocation()
        ctx.getSharedPreferences("workshop_location", Context.MODE_PRIVATE).edit()
            .putLong("pending_since", System.currentTimeMillis() - 4 * 86_400_000L).commit()
        dashboard.pause().resume()
        waitUntil { PurchaseArea.locationsFor("TS-PAID-0002").isNotEmpty() }
        val sent = PurchaseArea.locationsFor("TS-PAID-0002").single()
        assertEquals(35.7, (sent["latitude"] as Number).toDouble(), 1e-9)
    }

    @Test
    fun garageMessageShownOnTheDashboardAndPromosTurnedOff() {
        val dashboard = dashboard()
        awaitDialog(dashboard, "تخفیف روغن موتور")
        tapDialog("دیگر تبلیغ نشان نده")
        assertFalse(GarageMessageStore.promoEnabled(ctx))
        waitUntil { GarageMessageStore.dismissed(ctx) == setOf("promo-1") }
        // Half an hour on, the dashboard asks again: with promos off, the server's own notice comes.
        ctx.getSharedPreferences("garage_messages", Context.MODE_PRIVATE).edit()
            .putLong("last_fetch", System.currentTimeMillis() - 31 * 60_000L).commit()
        dashboard.pause().resume()
        awaitDialog(dashboard, "به‌روزرسانی سرور")
        tapDialog("متوجه شدم")
    }

    @Test
    fun devicesScreenShowsTheRefusal() {
        LicenseChecker.setLicenseKey(ctx, "TS-DEV-0001")
        val a = open(DevicesActivity::class.java).get()
        waitUntil { withText(a.window.decorView, "لایسنس این تعمیرگاه پیدا نشد.") != null }
    }

    @Test
    fun termsShownOnTheDashboardAndAccepted() {
        LicenseChecker.setLicenseKey(ctx, "TS-TERMS-0001")
        LicenseChecker.setTermsPending(ctx, true)
        awaitDialog(dashboard(), "می‌پذیرم")
        tapDialog("می‌پذیرم")
        waitUntil { !LicenseChecker.isTermsPending(ctx) }
        assertEquals("شرایط استفاده پذیرفته شد؛ امکانات اشتراک باز شد.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockedFeatureShowsTheUpgradeDialogAndOpensSubscription() {
        val settings = open(SettingsActivity::class.java).get()
        clickUp(settings.findViewById(R.id.rowGroupCallerId))
        val callerId = settings.findViewById<CompoundButton>(R.id.switchCallIdentification)
        callerId.performClick()
        assertFalse(callerId.isChecked)
        assertNotNull(dialogView("این قابلیت نیاز به پلن حرفه‌ای یا گروهی دارد."))
        tapDialog("مشاهده پلن‌ها")
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun paymentReturnLinkBringsTheAppsTaskToTheFront() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("customermanager://payment-return"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = ctx.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(PaymentReturnActivity::class.java.name, handler)
        val controller = Robolectric.buildActivity(PaymentReturnActivity::class.java, link).setup()
        val launch = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, launch.action)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED != 0)
        assertTrue(controller.get().isFinishing)
    }
}
