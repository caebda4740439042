/*
 * Shows a guide page in a WebView that only reaches URLs `GuideRoutes` accepts, with a top bar
 * above and a close button below. `open` starts the activity with a route extra, and `onCreate`
 * loads the URL `GuideRoutes.url` builds from it, unless saved WebView state is restored.
 * `GuardClient` cancels navigation to refused URLs and answers refused resource requests with an
 * empty body. The `web` field links creation to state saving and to teardown, where the view is
 * detached and destroyed.
 */
package ir.dordabex.customermanager

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream

class GuideActivity : AppCompatActivity() {

    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        val screen = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(GUIDE_BG) }
        val wv = WebView(ctx).apply {
            setBackgroundColor(GUIDE_BG)
            settings.apply {
                javaScriptEnabled = true       // جاوااسکریپت فقط برای محتوای داخلی راهنما
                allowFileAccess = false; allowContentAccess = false
                blockNetworkLoads = true       // از هر درخواست شبکه‌ای خارج صفحه جلوگیری شود
                domStorageEnabled = false; databaseEnabled = false
                setGeolocationEnabled(false)
                allowFileAccessFromFileURLs = false; allowUniversalAccessFromFileURLs = false
            }
            webViewClient = GuardClient()
        }
        // Width -1 is MATCH_PARENT; height 0 with weight 1 gives the WebView all the space the
        // close button leaves.
        screen.addView(wv, LinearLayout.LayoutParams(-1, 0, 1f))
        // دکمه بستن زیر WebView.
        val d = resources.displayMetrics.density
        val close = TextView(ctx).apply {
            text = "✕  بستن راهنما"; textSize = 15f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; setTypeface(typeface, android.graphics.Typeface.BOLD)
            isClickable = true; isFocusable = true
            contentDescription = "بستن راهنما"  // دسترس‌پذیری (Talkback)
            background = GradientDrawable().apply {
                cornerRadius = 14 * d; setColor(Color.parseColor("#FF7A1A"))
            }
            setOnClickListener { finish() }
        }
        // Sizes are in dp scaled by density, e.g. at density 2.0 the button is 104 px tall with 24
        // px side margins.
        screen.addView(close, LinearLayout.LayoutParams(-1, (52 * d).toInt()).apply {
            setMargins((12 * d).toInt(), (6 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
        })
        setContentView(screen)
        // نوار بالا با دکمهٔ بازگشت
        TopBar.install(this, "راهنما", true)
        // Kept so `onSaveInstanceState` and `onDestroy` can reach the view later.
        web = wv
        // Back اندروید فقط همین صفحه را می‌بندد.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })
        // `restoreState` is only called when a bundle exists and returns null if it restored
        // nothing; in either case the route URL is loaded fresh.
        if (savedInstanceState == null || wv.restoreState(savedInstanceState) == null)
            wv.loadUrl(GuideRoutes.url(intent.getStringExtra(EXTRA_ROUTE)))
    }

    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web?.saveState(outState) }

    override fun onDestroy() {
        // The view is taken out of its parent before `destroy`, and the field is cleared so later
        // `web?` calls do nothing.
        web?.apply {
            (parent as? ViewGroup)?.removeView(this); destroy()
        }
        web = null
        super.onDestroy()
    }

    companion object {
        // پس‌زمینه صفحه راهنما
        private val GUIDE_BG = Color.parseColor("#0B1220")
        /**
         * Each call builds a new empty body, since an input stream can be read only once.
         */
        private fun BLOCKED() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))

        private const val EXTRA_ROUTE = "guide_route"
        /**
         * The route may be null; `GuideRoutes.url` then receives null from `getStringExtra`.
         */
        fun open(activity: Activity, route: String?) {
            activity.startActivity(Intent(activity, GuideActivity::class.java).putExtra(EXTRA_ROUTE, route))
        }
    }

    /**
     * Returning true from `shouldOverrideUrlLoading` cancels the navigation, and a null from
     * `shouldInterceptRequest` lets the WebView load the request normally.
     */
    private class GuardClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            !GuideRoutes.isAllowedUrl(request.url.toString())

        /**
         * The String overload serves older Android versions that call it instead of the
         * request-based one.
         */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = !GuideRoutes.isAllowedUrl(url)

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            if (GuideRoutes.isAllowedUrl(request.url.toString())) null else BLOCKED()
    }
}
