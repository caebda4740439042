package ir.dordabex.customermanager

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.dordabex.stub.PurchaseArea
import ir.dordabex.stub.StubServer
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ir.dordabex.customermanager.TestSupport.dialogView
import ir.dordabex.customermanager.TestSupport.views
import ir.dordabex.customermanager.TestSupport.waitUntil
import ir.dordabex.customermanager.TestSupport.withText

/** Licence, subscription, purchase and server messages through the app's own code against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenceTest {
    private val ctx: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStub() {
        StubServer.start()
    }

    @Test
    fun subscriptionShowsTheFreePlanAndItsLimits() {
        val a = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        assertEquals("نسخه رایگان", a.findViewById<TextView>(R.id.textPlan).text.toString())
        assertEquals("آزمایشی", a.findViewById<TextView>(R.id.textStatus).text.toString())
        assertEquals("5 پذیرش از 5 پذیرش رایگان باقی مانده", a.findViewById<TextView>(R.id.textExpiry).text.toString())
        assertEquals("محیط برنامه + حداکثر ۵ پذیرش آزمایشی", a.findViewById<TextView>(R.id.textFeatures).text.toString())
    }

    @Test
    fun activationWithAKeyIsRefused() {
        val a = Robolectric.buildActivity(LicenseActivationActivity::class.java).setup().get()
        val root = a.window.decorView
        views(root).filterIsInstance<EditText>().single().setText("TS-1234-5678")
        withText(root, "فعال‌سازی")!!.performClick()
        waitUntil { withText(root, "کلید لایسنس نامعتبر است") != null }
        // The refused key is not kept, so the app stays on the free plan.
        assertFalse(LicenseChecker.hasLicenseKey(ctx))
        assertTrue(EntitlementManager.isFree(ctx))
    }

    private fun giveLocation() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 35.7; longitude = 51.4; accuracy = 40f; time = System.currentTimeMillis()
        })
    }

    /** Picks the first plan, accepts the terms and pays; returns the screen and its order id. */
    private fun checkout(): Pair<org.robolectric.android.controller.ActivityController<PurchaseActivity>, String> {
        giveLocation()
        val controller = Robolectric.buildActivity(PurchaseActivity::class.java).setup()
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
    fun purchaseListsPlansStartsCheckoutAndTheOrderStaysUnpaid() {
        val (_, orderId) = checkout()
        val outcome = PendingPurchase.fetch(ctx, orderId)!!
        assertEquals(PendingPurchase.Next.KEEP, outcome.next)
        assertEquals("PENDING", outcome.status)
        assertEquals(orderId, PendingPurchase.orderId(ctx))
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
    fun dashboardChecksThePendingOrderWhichStaysUnpaidUntilPaid() {
        val (_, orderId) = checkout()
        WorkshopPrefs.markSetupDone(ctx)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        // Unpaid: the order stays pending and no key is taken.
        assertEquals(orderId, PendingPurchase.orderId(ctx))
        assertFalse(LicenseChecker.hasLicenseKey(ctx))
        // Paid at the gateway (test only): the next return to the dashboard takes its key.
        markPaid(orderId, "TS-PAID-0002")
        dashboard.pause().resume()
        waitUntil { PendingPurchase.orderId(ctx) == null }
        assertEquals("TS-PAID-0002", LicenseChecker.getLicenseKey(ctx))
        dashboard.pause().stop().destroy()
    }

    @Test
    fun garageMessageShownOnTheDashboardAndPromosTurnedOff() {
        WorkshopPrefs.markSetupDone(ctx)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        waitUntil { dialogView("تخفیف روغن موتور") != null }
        dialogView("دیگر تبلیغ نشان نده")!!.performClick()
        assertFalse(GarageMessageStore.promoEnabled(ctx))
        waitUntil { GarageMessageStore.dismissed(ctx) == setOf("promo-1") }
        // With promos off, the server sends only its own notices.
        assertEquals(listOf("sys-1"), CentralClient.fetchMessages(ctx).map { it.id })
        dashboard.pause().stop().destroy()
    }

    @Test
    fun devicesScreenShowsTheRefusal() {
        LicenseChecker.setLicenseKey(ctx, "TS-DEV-0001")
        val a = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        waitUntil { withText(a.window.decorView, "لایسنس این تعمیرگاه پیدا نشد.") != null }
    }

    @Test
    fun termsShownAndAccepted() {
        LicenseChecker.setLicenseKey(ctx, "TS-TERMS-0001")
        LicenseChecker.setTermsPending(ctx, true)
        val a = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        TermsAcceptance.showIfNeeded(a)
        waitUntil { dialogView("می‌پذیرم") != null }
        dialogView("می‌پذیرم")!!.performClick()
        waitUntil { !LicenseChecker.isTermsPending(ctx) }
        assertEquals("شرایط استفاده پذیرفته شد؛ امکانات اشتراک باز شد.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockedFeatureShowsTheUpgradeDialogAndOpensSubscription() {
        val a = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        assertFalse(EntitlementManager.requireFeature(a, EntitlementManager.Feature.CALLER_ID))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(withText(ShadowDialog.getLatestDialog().window!!.decorView, "این قابلیت نیاز به پلن حرفه‌ای یا گروهی دارد."))
        dialogView("مشاهده پلن‌ها")!!.performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun workshopLocationSentOnce() {
        LicenseChecker.setLicenseKey(ctx, "TS-LOC-0001")
        giveLocation()
        WorkshopLocation.markPending(ctx)
        assertTrue(runBlocking { WorkshopLocation.sendForLicense(ctx) })
        val sent = PurchaseArea.locationsFor("TS-LOC-0001")
        assertEquals(1, sent.size)
        assertEquals(35.7, (sent[0]["latitude"] as Number).toDouble(), 1e-9)
        // Sent: nothing is pending, so no reminder comes later.
        assertFalse(WorkshopLocation.secondChanceDue(ctx))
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
