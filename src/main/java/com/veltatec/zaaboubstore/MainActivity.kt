/*
 * Hosts a storefront in a WebView with a side drawer of static links and server-fetched product
 * categories. It also handles file uploads, full-screen video, offline fallback, deep and
 * notification links, push-token registration, update checks and a review prompt. Page links go
 * through `shouldOverrideUrlLoading`: trusted hosts stay in the WebView, whitelisted hosts and
 * schemes open external apps, and everything else is blocked. Activity-wide state is shared
 * between the chooser launchers and the chrome client (the pending upload callback) and between
 * the drawer code and the adapter (the `navItems` list). The WebView must be set up before any
 * link or navigation method runs, because those methods read `webView.url`.
 */
package com.veltatec.zaaboubstore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : AppCompatActivity() {

    /**
     * Bound in `setupWebView`, either to the layout's WebView or to one preloaded by
     * `SplashActivity`, so do not assume it carries the layout id.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var webViewContainer: FrameLayout
    private var noInternetLayout: View? = null
    private var navAdapter: NavAdapter? = null

    /**
     * The page's pending upload request. Each request must receive exactly one `onReceiveValue`
     * call (a URI array or null) before this is reset to null, otherwise the page's file input
     * stays waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Reset to null together with the callback after every chooser result.
     */
    private var cameraPhotoUri: Uri? = null

    // Launcher للكاميرا
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            // Branches are tried in order: a returned content URI wins, then a Bitmap in the
            // "data" extra, and anything else reports null to the page.
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                when {
                    data?.data != null -> {
                        filePathCallback?.onReceiveValue(arrayOf(data.data!!))
                    }
                    data?.extras?.get("data") is Bitmap -> {
                        // كاميرا بترجع Bitmap مباشرة
                        val bitmap = data.extras?.get("data") as Bitmap
                        // A null URI from the save step becomes a null result, so the page sees a
                        // cancelled pick rather than an empty array.
                        val uri = saveBitmapToCache(bitmap)
                        filePathCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
                    }
                    else -> {
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            } else {
                filePathCallback?.onReceiveValue(null)
            }
        } catch (e: Exception) {
            Log.e("FileChooser", "خطأ في النتيجة: ${e.message}")
            filePathCallback?.onReceiveValue(null)
        }
        // Runs after every outcome, including exceptions, so a later chooser request never reuses
        // a callback that has already been answered.
        filePathCallback = null
        cameraPhotoUri = null
    }

    // Photo Picker
    private val pickMediaLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        try {
            // The photo picker returns null when the user backs out, and that null is passed on as
            // a cancelled upload.
            filePathCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        } catch (e: Exception) {
            Log.e("FileChooser", "خطأ في نتيجة المعرض: ${e.message}")
            filePathCallback?.onReceiveValue(null)
        }
        filePathCallback = null
        cameraPhotoUri = null
    }

    /**
     * The list instance is handed to `NavAdapter` and never replaced, only cleared and refilled,
     * so the adapter always renders its current contents after a notify.
     */
    private val navItems = mutableListOf<NavItem>()
    /**
     * Root categories (parent 0), each holding its own subtree. Expansion flags live on these
     * objects and survive drawer rebuilds.
     */
    private val mainCategories = mutableListOf<NavItem.CategoryItem>()

    private val consumerKey = "YOUR_CONSUMER_KEY"
    private val consumerSecret = "YOUR_CONSUMER_SECRET"

    /**
     * Matched in `isTrustedDomain` by exact host or by a dot-prefixed suffix, so subdomains of
     * either entry are also trusted.
     */
    private val trustedDomains = listOf("store.example", "www.store.example")

    /**
     * Matched in `isAllowedExternalLink` by substring containment on the host, not by exact
     * equality.
     */
    private val allowedExternalApps = listOf(
        "youtube.com", "youtu.be", "facebook.com", "fb.com", "instagram.com",
        "wa.me", "whatsapp.com", "api.whatsapp.com", "viber.com",
        "twitter.com", "x.com", "tiktok.com", "telegram.org", "t.me"
    )

    /**
     * The call order matters. `initViews` binds the lateinit views that every later step uses.
     * `setupStaticItems` creates `navAdapter` before the asynchronous category fetch can notify
     * it. `setupWebView` must run before `handleIncomingLinks`, which reads `webView.url`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.drawer_layout)
        requestNotificationPermission()
        getFCMToken()
        initViews()
        setupToolbar()
        setupDrawer()
        setupWebView()
        setupBackPress()
        setupStaticItems()
        fetchCategoriesFromWooCommerce()
        handleIncomingLinks(intent)
        checkForUpdates()
        requestAppReviewWithDelay()
        checkNotificationsStatus()
    }

    // حفظ Bitmap في الكاش
    private fun saveBitmapToCache(bitmap: Bitmap): Uri? {
        return try {
            // The millisecond timestamp gives each capture its own file in the app cache
            // directory, so earlier captures are not overwritten.
            val file = File(cacheDir, "cam_${System.currentTimeMillis()}.jpg")
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            out.flush()
            out.close()
            // Returns a file-scheme URI that points into the app's own cache directory.
            Uri.fromFile(file)
        } catch (e: Exception) {
            Log.e("Camera", "خطأ في حفظ الصورة: ${e.message}")
            null
        }
    }

    private fun checkNotificationsStatus() {
        try {
            val manager = NotificationManagerCompat.from(this)
            val isEnabled = manager.areNotificationsEnabled()

            // Because this runs from `onCreate`, the dialog reappears on every activity creation
            // while notifications stay disabled.
            if (!isEnabled) {
                AlertDialog.Builder(this)
                    .setTitle("🔔 الإشعارات معطّلة")
                    .setMessage(
                        "فعّل الإشعارات لتصلك حالة طلباتك ومنتجات جديدة فور توفرها."
                    )
                    .setPositiveButton("تفعيل الآن") { _, _ ->
                        try {
                            // Tries the per-app notification settings screen first. If that intent
                            // cannot be started, it falls back to the general app-details screen.
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                            }
                            startActivity(intent)
                        } catch (e: Exception) {
                            try {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:$packageName")
                                }
                                startActivity(intent)
                            } catch (e: Exception) {
                                Log.e("Notifications", "خطأ: ${e.message}")
                            }
                        }
                    }
                    .setNegativeButton("لاحقاً", null)
                    .setCancelable(true)
                    .show()
            }
        } catch (e: Exception) {
            Log.e("Notifications", "خطأ في checkNotificationsStatus: ${e.message}")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later `getIntent()` calls see this link rather than
        // the launch intent.
        setIntent(intent)
        handleIncomingLinks(intent)
    }

    private fun initViews() {
        try {
            progressBar = findViewById(R.id.progress_bar)
            drawerLayout = findViewById(R.id.drawer_layout)
            recyclerView = findViewById(R.id.navRecyclerView)
            toolbar = findViewById(R.id.toolbar)
            webViewContainer = findViewById(R.id.webview_container)

            // The drawer is attached at the END edge, so opening and closing always use
            // `GravityCompat.END`.
            findViewById<ImageView>(R.id.menu_button).setOnClickListener {
                drawerLayout.openDrawer(GravityCompat.END)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في initViews: ${e.message}")
        }
    }

    private fun setupToolbar() {
        try {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayShowTitleEnabled(true)
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في setupToolbar: ${e.message}")
        }
    }

    private fun setupDrawer() {
        try {
            recyclerView.layoutManager = LinearLayoutManager(this)
            // Locked closed, so swiping cannot open the drawer. It opens only through the menu
            // button's programmatic `openDrawer`.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في setupDrawer: ${e.message}")
        }
    }

    private fun setupWebView() {
        try {
            val currentWebView = findViewById<WebView>(R.id.webView)
            val preloaded = SplashActivity.preloadedWebView

            // Moves the preloaded WebView into the exact slot of the layout's WebView. It is
            // detached from any previous parent first, because `addView` rejects a view that
            // already has a parent.
            if (preloaded != null) {
                val parent = currentWebView.parent as? ViewGroup
                val index = parent?.indexOfChild(currentWebView) ?: -1
                parent?.removeView(currentWebView)
                (preloaded.parent as? ViewGroup)?.removeView(preloaded)

                // If the layout WebView had no parent, the index is -1, and the preloaded view is
                // appended at the end instead.
                if (index >= 0) parent?.addView(preloaded, index)
                else parent?.addView(preloaded)

                webView = preloaded
                // Clears the static reference so the preloaded instance is adopted only once. It
                // also ensures the splash holder no longer references a view that now belongs to
                // this activity.
                SplashActivity.preloadedWebView = null
            } else {
                webView = currentWebView
                // Loads the home page only when nothing has been loaded yet. A preloaded WebView
                // keeps whatever page it already holds.
                if (webView.url == null) {
                    loadUrlWithCheck("https://www.store.example")
                } else if (webView.url == "about:blank") {
                    loadUrlWithCheck("https://www.store.example")
                }
            }

            // Settings and clients are applied after the swap, so they configure whichever
            // instance `webView` now points to.
            configureWebViewSettings()
            setupWebViewClient()

        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في setupWebView: ${e.message}")
        }
    }

    private fun configureWebViewSettings() {
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Third-party cookies are enabled per WebView instance, which is why this call takes
            // `webView` while the global accept flag does not.
            cookieManager.setAcceptThirdPartyCookies(webView, true)

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Appends a marker to the default user agent so the server can tell app traffic
                // apart from ordinary browser traffic.
                userAgentString = "$userAgentString DemoshopStore/App"
            }

            // Exposes `window.Android.getAppInfo()` to page scripts. It returns a JSON string such
            // as {"versionCode":12,"versionName":"1.2","platform":"android","packageName":"..."}.
            webView.addJavascriptInterface(object {
                @JavascriptInterface
                fun getAppInfo(): String {
                    return JSONObject().apply {
                        put("versionCode", BuildConfig.VERSION_CODE)
                        put("versionName", BuildConfig.VERSION_NAME)
                        put("platform", "android")
                        put("packageName", packageName)
                    }.toString()
                }
            }, "Android")

            // `removeJavascriptInterface` detaches any object registered under each of these names
            // and does nothing when a name is not registered.
            webView.removeJavascriptInterface("searchBoxJavaBridge_")
            webView.removeJavascriptInterface("accessibility")
            webView.removeJavascriptInterface("accessibilityTraversal")

        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في configureWebViewSettings: ${e.message}")
        }
    }

    /**
     * Called from `onPageFinished` once a logged-in user is detected. It fetches the push token
     * and posts it to the site with the page's nonce and the WebView's cookies.
     */
    private fun sendTokenWithCookies(nonce: String, userId: Int) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e("FCM_DEBUG", "فشل جلب التوكن")
                        return@addOnCompleteListener
                    }
                    val token = task.result ?: return@addOnCompleteListener
                    Log.d("FCM_DEBUG", "التوكن: $token | userId: $userId")

                    val client = OkHttpClient()
                    // Produces a body like {"token":"abc","user_id":7}, sent as UTF-8 JSON.
                    val body = JSONObject().apply {
                        put("token", token)
                        put("user_id", userId)
                    }.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

                    val endpoint = "https://store.example/wp-json/demoshop/v1/save-token-by-user"
                    val requestBuilder = Request.Builder()
                        .url(endpoint)
                        .header("X-WP-Nonce", nonce)
                        .post(body)
                    // Copies the WebView's cookies for the endpoint onto the request, so the
                    // server sees the same logged-in session that produced the nonce.
                    val cookies = CookieManager.getInstance().getCookie(endpoint)
                    if (!cookies.isNullOrEmpty()) {
                        requestBuilder.header("Cookie", cookies)
                    }
                    val request = requestBuilder.build()

                    // The result is only logged; nothing retries a failed registration. The next
                    // trusted page load simply triggers another attempt.
                    client.newCall(request).enqueue(object : okhttp3.Callback {
                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            Log.d("FCM_DEBUG", "سيرفر رد: ${response.body?.string()}")
                        }
                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                            Log.e("FCM_DEBUG", "فشل الإرسال: ${e.message}")
                        }
                    })
                }
        } catch (e: Exception) {
            Log.e("FCM_DEBUG", "خطأ: ${e.message}")
        }
    }

    private fun setupWebViewClient() {
        try {
            webView.webViewClient = object : WebViewClient() {

                // Decision order for each navigation: trusted hosts return false and load inside
                // the WebView; whitelisted links are handed to an app and consumed; any other
                // non-null URL shows a blocked-link toast.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    url?.let {
                        Log.d("URL_DEBUG", "الرابط المطلوب: $it")

                        if (isTrustedDomain(it)) return false
                        if (isAllowedExternalLink(it)) {
                            openExternalApp(it)
                            return true
                        }
                        Log.w("SECURITY", "رابط محظور: $it")
                        Toast.makeText(
                            this@MainActivity,
                            "رابط غير مسموح لأسباب أمنية",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Every non-trusted URL, and a null URL, is consumed here, so the WebView
                    // never loads it.
                    return true
                }

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(view, url, favicon)
                    // Paired with the hide calls in `onPageFinished` and `onReceivedError`, so the
                    // bar shows only while a page is loading.
                    showProgressBar()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    hideProgressBar()

                    // Reads the globals `demoshopNonce` and `demoshopData.userId` from trusted
                    // pages only. A missing global yields an empty nonce or a userId of 0.
                    if (url != null && isTrustedDomain(url)) {
                        webView.evaluateJavascript("""
                        (function() {
                            var nonce = (typeof demoshopNonce !== 'undefined') ? demoshopNonce : '';
                            var userId = (typeof demoshopData !== 'undefined' && demoshopData.userId) ? demoshopData.userId : 0;
                            return JSON.stringify({nonce: nonce, userId: userId});
                        })()
                    """.trimIndent()) { result ->
                            try {
                                // `evaluateJavascript` returns the script's string result
                                // JSON-encoded. For example, "{\"nonce\":\"ab\",\"userId\":7}"
                                // becomes {"nonce":"ab","userId":7} after the quotes are trimmed
                                // and the escaped quotes restored.
                                val clean = result?.trim('"')?.replace("\\\"", "\"") ?: "{}"
                                val json = JSONObject(clean)
                                val nonce = json.optString("nonce", "")
                                val userId = json.optInt("userId", 0)
                                Log.d("FCM_DEBUG", "nonce: '$nonce' | userId: $userId")

                                // Registration needs both values. A page without a logged-in user
                                // gives userId 0 and is skipped with a warning.
                                if (nonce.isNotEmpty() && userId > 0) {
                                    sendTokenWithCookies(nonce, userId)
                                } else {
                                    Log.w("FCM_DEBUG", "المستخدم غير مسجل — userId: $userId")
                                }
                            } catch (e: Exception) {
                                Log.e("FCM_DEBUG", "خطأ في قراءة النتيجة: ${e.message}")
                            }
                        }
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    hideProgressBar()
                    // Distinguishes device offline, which swaps in the retry page, from a
                    // server-side failure while online, which only shows a toast.
                    if (!isNetworkAvailable()) {
                        showNoInternetPage()
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            "خطأ في الاتصال بالسيرفر. يرجى المحاولة مرة أخرى.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            webView.webChromeClient = object : WebChromeClient() {
                private var mCustomViewCallback: CustomViewCallback? = null
                private var mCustomView: View? = null

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Only one upload request is tracked at a time. Returning true promises the
                    // WebView that `filePathCallback` will be answered later through the dialogs
                    // or launchers below.
                    return try {
                        val cameraPermission = ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.CAMERA
                        )

                        // The camera permission is checked before any source is offered, so
                        // gallery uploads are also blocked until the camera is allowed.
                        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                            // رسالة واضحة بالإعدادات
                            AlertDialog.Builder(this@MainActivity)
                                .setTitle("📷 إذن الكاميرا مطلوب")
                                .setMessage(
                                    "لرفع صور المنتجات يجب السماح بالكاميرا.\n\n" +
                                    "اتبع الخطوات:\n" +
                                    "1️⃣ اضغط \"الإعدادات\" أدناه\n" +
                                    "2️⃣ اضغط على \"الأذونات\"\n" +
                                    "3️⃣ اضغط على \"الكاميرا\"\n" +
                                    "4️⃣ اختر \"السماح\""
                                )
                                .setPositiveButton("⚙️ الإعدادات") { _, _ ->
                                    try {
                                        val intent = Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        ).apply {
                                            data = Uri.parse("package:${this@MainActivity.packageName}")
                                        }
                                        startActivity(intent)
                                    } catch (e: Exception) {
                                        Log.e("Camera", "خطأ في فتح الإعدادات: ${e.message}")
                                    }
                                }
                                .setNegativeButton("إلغاء", null)
                                .setCancelable(true)
                                .show()
                            // Returning false tells the WebView the chooser was not shown. The
                            // incoming callback is therefore never stored here.
                            this@MainActivity.filePathCallback = null
                            return false
                        }

                        // Any earlier request that was never answered is completed with null
                        // before the new callback replaces it.
                        this@MainActivity.filePathCallback?.onReceiveValue(null)
                        this@MainActivity.filePathCallback = filePathCallback

                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("اختر صورة")
                            .setMessage("من أين تريد اختيار الصورة؟")
                            .setPositiveButton("📷 الكاميرا") { _, _ ->
                                try {
                                    // كاميرا بدون EXTRA_OUTPUT — تطلع Bitmap مباشرة
                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    // The launch result arrives in `fileChooserLauncher`, which
                                    // answers and clears the stored callback.
                                    fileChooserLauncher.launch(intent)
                                } catch (e: Exception) {
                                    Log.e("FileChooser", "خطأ في فتح الكاميرا: ${e.message}")
                                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                                    this@MainActivity.filePathCallback = null
                                }
                            }
                            .setNegativeButton("🖼️ المعرض") { _, _ ->
                                try {
                                    // Restricted to images. The result arrives in
                                    // `pickMediaLauncher`.
                                    pickMediaLauncher.launch(
                                        PickVisualMediaRequest.Builder()
                                            .setMediaType(
                                                ActivityResultContracts.PickVisualMedia.ImageOnly
                                            )
                                            .build()
                                    )
                                } catch (e: Exception) {
                                    Log.e("FileChooser", "خطأ في فتح المعرض: ${e.message}")
                                    this@MainActivity.filePathCallback?.onReceiveValue(null)
                                    this@MainActivity.filePathCallback = null
                                }
                            }
                            .setOnCancelListener {
                                // Dismissing the dialog without choosing a source must still
                                // answer the page, or its file input would keep waiting.
                                this@MainActivity.filePathCallback?.onReceiveValue(null)
                                this@MainActivity.filePathCallback = null
                            }
                            .setCancelable(true)
                            .show()

                        // Reaching here means the source dialog is showing, so the callback is now
                        // owned by the dialog and launcher handlers.
                        true
                    } catch (e: Exception) {
                        Log.e("FileChooser", "خطأ: ${e.message}")
                        this@MainActivity.filePathCallback = null
                        false
                    }
                }

                override fun onShowCustomView(
                    view: View?,
                    callback: CustomViewCallback?
                ) {
                    // If a custom view is already showing, a second request closes it and returns,
                    // without displaying the new view.
                    if (mCustomView != null) {
                        onHideCustomView()
                        return
                    }
                    mCustomView = view
                    mCustomViewCallback = callback
                    webViewContainer.addView(
                        view,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    // The video view is placed over the container in place of the WebView, and the
                    // immersive flags hide the status and navigation bars until `onHideCustomView`
                    // resets them.
                    webView.visibility = View.GONE
                    window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_FULLSCREEN or
                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                }

                override fun onHideCustomView() {
                    if (mCustomView == null) return
                    webViewContainer.removeView(mCustomView)
                    mCustomView = null
                    webView.visibility = View.VISIBLE
                    // Tells the WebView the custom view is gone, so the page can leave its
                    // full-screen state.
                    mCustomViewCallback?.onCustomViewHidden()
                    mCustomViewCallback = null
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                }
            }

        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في setupWebViewClient: ${e.message}")
        }
    }

    private fun requestAppReviewWithDelay() {
        try {
            // Keeps the first-seen timestamp, an open counter and a done flag. The counter goes up
            // on every activity creation, including recreation.
            val prefs = getSharedPreferences("app_review_prefs", MODE_PRIVATE)
            if (!prefs.contains("install_date")) {
                prefs.edit().putLong("install_date", System.currentTimeMillis()).apply()
            }
            var openCount = prefs.getInt("open_count", 0)
            openCount += 1
            prefs.edit().putInt("open_count", openCount).apply()

            val installDate = prefs.getLong("install_date", System.currentTimeMillis())
            val currentTime = System.currentTimeMillis()
            // Whole days are computed by integer division. For example, 2 days and 23 hours is
            // 255,600,000 ms, and dividing by 86,400,000 gives 2.
            val daysSinceInstall = (currentTime - installDate) / (1000 * 60 * 60 * 24)
            val hasReviewed = prefs.getBoolean("already_reviewed", false)

            Log.d("AppReview", "فتحات: $openCount - أيام منذ التثبيت: $daysSinceInstall")

            // Example: installed on day 0 and opened once that day and once the next. The third
            // open on day 2 gives count 3 and 2 days, so the prompt is scheduled 3 seconds later.
            if (openCount >= 3 && daysSinceInstall >= 2 && !hasReviewed) {
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        AppReviewManager.requestReview(this)
                        // The flag is set only when `requestReview` returns without throwing, so
                        // later launches skip the prompt for good.
                        prefs.edit().putBoolean("already_reviewed", true).apply()
                        Log.d("AppReview", "تم طلب التقييم بنجاح")
                    } catch (e: Exception) {
                        Log.e("AppReview", "خطأ في طلب التقييم: ${e.message}")
                    }
                }, 3000)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في requestAppReviewWithDelay: ${e.message}")
        }
    }

    private fun isTrustedDomain(url: String): Boolean {
        return try {
            val uri = url.toUri()
            // A URL without a host, such as a mailto link, is never trusted. The check below
            // accepts "m.store.example" through the ".store.example" suffix but rejects
            // "otherstore.example", which lacks the leading dot.
            val host = uri.host ?: return false
            // the host must be the domain itself or one of its subdomains
            trustedDomains.any { host == it || host.endsWith(".$it") }
        } catch (e: Exception) {
            Log.e("SECURITY", "خطأ في التحقق من الدومين: ${e.message}")
            false
        }
    }

    private fun isAllowedExternalLink(url: String): Boolean {
        return try {
            val uri = url.toUri()
            val scheme = uri.scheme?.lowercase()
            // Mail and SMS schemes are accepted without any host check.
            if (scheme == "mailto" || scheme == "sms" || scheme == "smsto") return true
            val host = uri.host ?: return false
            allowedExternalApps.any { host.contains(it) }
        } catch (e: Exception) {
            Log.e("SECURITY", "خطأ في التحقق من الرابط الخارجي: ${e.message}")
            false
        }
    }

    private fun openExternalApp(url: String) {
        try {
            val uri = url.toUri()
            val scheme = uri.scheme?.lowercase()
            // SMS links go to whichever app resolves ACTION_VIEW. When none does, the user sees a
            // toast instead of an exception.
            if (scheme == "sms" || scheme == "smsto") {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    Log.d("APP_OPEN", "تم فتح تطبيق الرسائل: $url")
                } catch (e: Exception) {
                    Log.e("APP_OPEN", "لا يوجد تطبيق رسائل: ${e.message}")
                    Toast.makeText(this, "لا يوجد تطبيق رسائل", Toast.LENGTH_SHORT).show()
                }
                return
            }
            if (scheme == "mailto") {
                try {
                    // Mail first targets one specific package. If that fails, an unpinned
                    // ACTION_VIEW lets any mail app take the link.
                    startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                        setPackage("com.google.android.gm")
                    })
                    Log.d("APP_OPEN", "تم فتح Gmail: $url")
                } catch (e: Exception) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        Log.d("APP_OPEN", "تم فتح تطبيق بريد بديل: $url")
                    } catch (e2: Exception) {
                        Log.e("APP_OPEN", "لا يوجد تطبيق بريد: ${e2.message}")
                        Toast.makeText(this, "لا يوجد تطبيق بريد إلكتروني", Toast.LENGTH_SHORT).show()
                    }
                }
                return
            }
            val host = uri.host ?: return
            // Picks a target package from the host. Branches are tested top to bottom and the
            // first match wins, and hosts that match no branch get an unpinned intent.
            val intent = when {
                host.contains("youtube.com") || host.contains("youtu.be") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.google.android.youtube")
                    }
                host.contains("facebook.com") || host.contains("fb.com") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.facebook.katana")
                    }
                host.contains("instagram.com") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.instagram.android")
                    }
                host.contains("twitter.com") || host.contains("x.com") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.twitter.android")
                    }
                host.contains("tiktok.com") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.ss.android.ugc.tiktok")
                    }
                host.contains("t.me") || host.contains("telegram.org") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("org.telegram.messenger")
                    }
                host.contains("wa.me") || host.contains("whatsapp.com") ||
                host.contains("api.whatsapp.com") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.whatsapp")
                    }
                host.contains("viber.com") ->
                    Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        setPackage("com.viber.voip")
                    }
                else -> Intent(Intent.ACTION_VIEW, url.toUri())
            }
            try {
                // A pinned package that is not installed makes `startActivity` throw. The retry
                // without a package lets the system resolve the URL, typically to a browser.
                startActivity(intent)
                Log.d("APP_OPEN", "تم فتح: $url")
            } catch (e: Exception) {
                Log.d("APP_OPEN", "التطبيق غير مثبت، فتح في المتصفح: ${e.message}")
                startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            }
        } catch (e: Exception) {
            Log.e("APP_OPEN", "خطأ في فتح التطبيق: ${e.message}")
            Toast.makeText(this, "لا يمكن فتح هذا الرابط", Toast.LENGTH_SHORT).show()
        }
    }

    private fun handleIncomingLinks(intent: Intent?) {
        intent?.let {
            try {
                // A notification's "link" extra takes priority over the intent's data URI. When it
                // is present, the data URI is not examined.
                val notificationLink = it.extras?.getString("link")
                if (!notificationLink.isNullOrEmpty()) {
                    handleIncomingLink(notificationLink, "إشعار")
                    // Removing the extra after use keeps a later pass over the same stored intent
                    // from navigating to the link again.
                    it.removeExtra("link")
                    return
                }
                val deepLink = it.data?.toString()
                deepLink?.let { link -> handleIncomingLink(link, "Deep Link") }
            } catch (e: Exception) {
                Log.e("MainActivity", "خطأ في handleIncomingLinks: ${e.message}")
            }
        }
    }

    private fun handleIncomingLink(url: String, source: String) {
        try {
            // A WebView with no page, or on about:blank, counts as a cold start. The home page is
            // loaded first and the target is opened afterwards.
            val isAppNotOpened = webView.url == null || webView.url == "about:blank"
            if (isAppNotOpened) loadHomeThenNavigate(url, source)
            else loadSafeUrl(url, source)
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في handleIncomingLink: ${e.message}")
        }
    }

    private fun loadHomeThenNavigate(url: String, source: String) {
        try {
            // This temporary client replaces the regular one, so the link filtering and token
            // logic are absent until `setupWebViewClient` reinstalls them.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                    super.onPageFinished(view, finishedUrl)
                    hideProgressBar()
                    // After the first finished page it waits 800 ms, loads the target, and
                    // reinstalls the regular client in the `finally` block, even if loading
                    // throws.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try { loadSafeUrl(url, source) }
                        catch (e: Exception) {
                            Log.e("URL_LOAD", "خطأ في التنقل بعد التحميل البارد: ${e.message}")
                        } finally { setupWebViewClient() }
                    }, 800)
                }
            }
            loadUrlWithCheck("https://www.store.example")
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في loadHomeThenNavigate: ${e.message}")
        }
    }

    private fun loadSafeUrl(url: String, source: String) {
        try {
            val uri = url.toUri()
            // Ignores untrusted hosts and URLs equal to the current page. Such links are dropped
            // without any message.
            if (isTrustedDomain(url) && webView.url != uri.toString()) {
                loadUrlWithCheck(uri.toString())
                Log.d("URL_LOAD", "تم فتح من $source: $uri")
            }
        } catch (e: Exception) {
            Log.e("URL_LOAD", "خطأ: ${e.message}")
        }
    }

    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // A missing active network or missing capabilities both count as offline. Otherwise
            // the result depends only on the INTERNET capability.
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في isNetworkAvailable: ${e.message}")
            false
        }
    }

    private fun loadUrlWithCheck(url: String) {
        try {
            // Every programmatic navigation goes through this check. When offline, the URL is not
            // loaded and the retry page appears instead.
            if (isNetworkAvailable()) {
                webView.loadUrl(url)
                hideNoInternetPage()
            } else {
                showNoInternetPage()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في loadUrlWithCheck: ${e.message}")
        }
    }

    private fun showNoInternetPage() {
        try {
            // The retry layout is inflated once and then reused, including its click listener.
            if (noInternetLayout == null) {
                noInternetLayout = layoutInflater.inflate(
                    R.layout.no_internet, webViewContainer, false
                )
                noInternetLayout?.findViewById<Button>(R.id.btn_retry)
                    ?.setOnClickListener {
                        if (isNetworkAvailable()) {
                            hideNoInternetPage()
                            // A WebView that never loaded a URL gets the home page. Otherwise the
                            // last page is reloaded.
                            if (webView.url == null) loadUrlWithCheck("https://www.store.example")
                            else webView.reload()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "لا يزال لا يوجد اتصال بالإنترنت",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }
            // Attached to the container only when it has no parent, so repeated calls never add it
            // twice.
            if (noInternetLayout?.parent == null) webViewContainer.addView(noInternetLayout)
            webView.visibility = View.GONE
            noInternetLayout?.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في showNoInternetPage: ${e.message}")
        }
    }

    private fun hideNoInternetPage() {
        try {
            webView.visibility = View.VISIBLE
            noInternetLayout?.visibility = View.GONE
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في hideNoInternetPage: ${e.message}")
        }
    }

    private fun showProgressBar() {
        try { progressBar.visibility = View.VISIBLE }
        catch (e: Exception) { Log.e("MainActivity", "خطأ في showProgressBar: ${e.message}") }
    }

    private fun hideProgressBar() {
        try { progressBar.visibility = View.GONE }
        catch (e: Exception) { Log.e("MainActivity", "خطأ في hideProgressBar: ${e.message}") }
    }

    private fun requestNotificationPermission() {
        try {
            // The POST_NOTIFICATIONS runtime permission exists only from API 33. Older versions
            // need no request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1001
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في requestNotificationPermission: ${e.message}")
        }
    }

    private fun getFCMToken() {
        try {
            // Only logs the token. Sending it to the site happens in `sendTokenWithCookies`.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "توكن FCM: ${task.result}")
                } else {
                    Log.w("FCM", "فشل في الحصول على التوكن", task.exception)
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في getFCMToken: ${e.message}")
        }
    }

    private fun setupStaticItems() {
        try {
            navItems.clear()
            // The same static entries are rebuilt in `buildNavItemsList`, so any change to this
            // list must be mirrored there.
            navItems.addAll(listOf(
                NavItem.StaticItem(R.id.nav_home, R.drawable.ic_home, "الرئيسية"),
                NavItem.StaticItem(R.id.nav_shop, R.drawable.ic_shop, "المتجر"),
                NavItem.StaticItem(R.id.nav_account, R.drawable.ic_account, "حسابي"),
                NavItem.StaticItem(R.id.nav_cart, R.drawable.ic_cart, "السلة"),
                NavItem.StaticItem(R.id.nav_orders, R.drawable.ic_orders, "طلباتي"),
                NavItem.StaticItem(R.id.nav_privacy, R.drawable.ic_privacy, "سياسة الخصوصية"),
                NavItem.StaticItem(R.id.nav_help, R.drawable.ic_help, "كيف تستخدم التطبيق؟"),
                NavItem.HeaderItem("التصنيفات")
            ))
            // The adapter receives the `navItems` reference itself, which is why later rebuilds
            // refill this list rather than assigning a new one.
            navAdapter = NavAdapter(
                navItems,
                onStaticClick = { handleStaticClick(it) },
                onCategoryClick = { handleCategoryClick(it) },
                onCategoryExpandToggle = { toggleCategoryExpand(it) }
            )
            recyclerView.adapter = navAdapter
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في setupStaticItems: ${e.message}")
        }
    }

    private fun fetchCategoriesFromWooCommerce() {
        try {
            // When offline at startup, categories are never fetched and the drawer keeps only the
            // static entries.
            if (!isNetworkAvailable()) return
            val retrofit = Retrofit.Builder()
                .baseUrl("https://www.store.example/wp-json/wc/v3/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(WooCommerceService::class.java)
            service.getCategories(consumerKey, consumerSecret, 100)
                .enqueue(object : retrofit2.Callback<List<CategoryResponse>> {
                    override fun onResponse(
                        call: Call<List<CategoryResponse>>,
                        response: Response<List<CategoryResponse>>
                    ) {
                        try {
                            if (response.isSuccessful) {
                                val cats = response.body() ?: emptyList()
                                // Only categories with parent 0 become roots. Deeper levels are
                                // attached through `getSubcategories`.
                                val main = cats.filter { it.parent == 0 }
                                mainCategories.clear()
                                // Example: for A(id 5, parent 0) and B(id 9, parent 5),
                                // `mainCategories` becomes [A] and A.subcategories becomes [B].
                                mainCategories.addAll(main.map { cat ->
                                    NavItem.CategoryItem(
                                        id = cat.id, name = cat.name, slug = cat.slug,
                                        link = "https://store.example/product-category/${cat.slug}",
                                        parent = cat.parent, imageUrl = cat.image?.src ?: "",
                                        subcategories = getSubcategories(cat.id, cats)
                                    )
                                })
                                // Rebuilds the drawer list from the new roots. Every category
                                // starts collapsed, so only the roots are visible.
                                buildNavItemsList()
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "خطأ في onResponse: ${e.message}")
                        }
                    }
                    override fun onFailure(
                        call: Call<List<CategoryResponse>>, t: Throwable
                    ) { Log.e("API_ERROR", "فشل جلب التصنيفات", t) }
                })
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في fetchCategoriesFromWooCommerce: ${e.message}")
        }
    }

    private fun getSubcategories(
        parentId: Int,
        allCategories: List<CategoryResponse>
    ): List<NavItem.CategoryItem> {
        return try {
            // Recursively builds the full subtree by selecting every category whose parent equals
            // the given id at each level.
            allCategories.filter { it.parent == parentId }.map { cat ->
                NavItem.CategoryItem(
                    id = cat.id, name = cat.name, slug = cat.slug,
                    link = "https://store.example/product-category/${cat.slug}",
                    parent = cat.parent, imageUrl = cat.image?.src ?: "",
                    subcategories = getSubcategories(cat.id, allCategories)
                )
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في getSubcategories: ${e.message}")
            emptyList()
        }
    }

    private fun buildNavItemsList() {
        try {
            navItems.clear()
            navItems.addAll(listOf(
                NavItem.StaticItem(R.id.nav_home, R.drawable.ic_home, "الرئيسية"),
                NavItem.StaticItem(R.id.nav_shop, R.drawable.ic_shop, "المتجر"),
                NavItem.StaticItem(R.id.nav_account, R.drawable.ic_account, "حسابي"),
                NavItem.StaticItem(R.id.nav_cart, R.drawable.ic_cart, "السلة"),
                NavItem.StaticItem(R.id.nav_orders, R.drawable.ic_orders, "طلباتي"),
                NavItem.StaticItem(R.id.nav_privacy, R.drawable.ic_privacy, "سياسة الخصوصية"),
                NavItem.StaticItem(R.id.nav_help, R.drawable.ic_help, "كيف تستخدم التطبيق؟"),
                NavItem.HeaderItem("التصنيفات")
            ))
            // Depth-first flattening. Each category is followed by its children only while it is
            // expanded, so collapsing a node hides its whole subtree.
            fun addCategories(items: List<NavItem.CategoryItem>): Unit =
                items.forEach { navItems.add(it); if (it.isExpanded) addCategories(it.subcategories) }
            addCategories(mainCategories)
            // A full data-set notification, because the whole list is replaced on every rebuild.
            navAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في buildNavItemsList: ${e.message}")
        }
    }

    private fun toggleCategoryExpand(categoryId: Int) {
        try {
            // Only categories currently in `navItems` can be found, meaning the visible ones. The
            // flag is flipped on the shared tree object, so the rebuild picks it up.
            navItems.filterIsInstance<NavItem.CategoryItem>().find { it.id == categoryId }?.let {
                it.isExpanded = !it.isExpanded
                buildNavItemsList()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في toggleCategoryExpand: ${e.message}")
        }
    }

    private fun handleStaticClick(itemId: Int) {
        try {
            // Unknown ids fall through without loading anything, but the drawer is still closed
            // below.
            when (itemId) {
                R.id.nav_home -> loadUrlWithCheck("https://www.store.example")
                R.id.nav_shop -> loadUrlWithCheck("https://www.store.example/shop")
                R.id.nav_account -> loadUrlWithCheck("https://www.store.example/my-account")
                R.id.nav_cart -> loadUrlWithCheck("https://www.store.example/cart")
                R.id.nav_orders -> loadUrlWithCheck("https://www.store.example/my-account/orders")
                R.id.nav_privacy -> loadUrlWithCheck("https://www.store.example/privacy-policy")
                R.id.nav_help -> loadUrlWithCheck("https://www.store.example/apphelp/")
            }
            drawerLayout.closeDrawer(GravityCompat.END)
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في handleStaticClick: ${e.message}")
        }
    }

    private fun handleCategoryClick(categoryId: Int) {
        try {
            // Looks the category up by id among the visible items and opens its product-category
            // link.
            navItems.filterIsInstance<NavItem.CategoryItem>().find { it.id == categoryId }?.let { cat ->
                loadUrlWithCheck(cat.link)
                drawerLayout.closeDrawer(GravityCompat.END)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في handleCategoryClick: ${e.message}")
        }
    }

    private fun setupBackPress() {
        try {
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back closes the drawer first, then steps back through the WebView history,
                    // and finishes the activity only when there is no history left.
                    if (drawerLayout.isDrawerOpen(GravityCompat.END))
                        drawerLayout.closeDrawer(GravityCompat.END)
                    else if (webView.canGoBack())
                        webView.goBack()
                    else
                        finish()
                }
            })
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في setupBackPress: ${e.message}")
        }
    }

    private fun checkForUpdates() {
        // API 33 and later use the `PackageInfoFlags` overload. If the lookup fails, the version
        // falls back to 0, so any positive server version triggers the dialog.
        val currentVersionCode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val info = packageManager.getPackageInfo(
                    packageName, PackageManager.PackageInfoFlags.of(0)
                )
                info.versionCode
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionCode
            }
        } catch (e: Exception) { 0 }

        try {
            val retrofit = Retrofit.Builder()
                .baseUrl("https://www.store.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val service = retrofit.create(UpdateCheckService::class.java)

            service.checkVersion().enqueue(object : retrofit2.Callback<UpdateResponse> {
                override fun onResponse(
                    call: Call<UpdateResponse>,
                    response: Response<UpdateResponse>
                ) {
                    if (response.isSuccessful) {
                        val updateInfo = response.body() ?: return
                        // An update is offered only when the installed code is strictly lower than
                        // the server's `latest_version`.
                        if (currentVersionCode < updateInfo.latest_version) {
                            showUpdateDialog(updateInfo)
                        }
                    }
                }

                override fun onFailure(call: Call<UpdateResponse>, t: Throwable) {
                    Log.e("VersionCheck", "خطأ: ${t.message}")
                }
            })
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في checkForUpdates: ${e.message}")
        }
    }

    fun showUpdateDialog(updateInfo: UpdateResponse) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("تحديث متوفر! 🎉")
            builder.setMessage("إصدار جديد متوفر. يرجى التحديث من Google Play.")

            builder.setPositiveButton("تحديث") { dialogInterface, _ ->
                try {
                    // Opens `update_url` with a plain ACTION_VIEW. If nothing can handle it, the
                    // user sees a toast.
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.update_url))
                    )
                } catch (e: Exception) {
                    Toast.makeText(this, "تعذر فتح المتجر", Toast.LENGTH_SHORT).show()
                }
                dialogInterface.dismiss()
            }

            builder.setNegativeButton("لاحقاً") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }

            builder.show()
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في showUpdateDialog: ${e.message}")
        }
    }

    override fun onDestroy() {
        try {
            // The WebView is destroyed after the superclass callback. Any exception from either
            // call is only logged.
            super.onDestroy()
            webView.destroy()
        } catch (e: Exception) {
            Log.e("MainActivity", "خطأ في onDestroy: ${e.message}")
        }
    }

    /**
     * The three kinds of drawer rows. `NavAdapter` maps each subclass to its own view type and
     * layout.
     */
    sealed class NavItem {
        data class StaticItem(val id: Int, val iconRes: Int, val title: String) : NavItem()
        data class HeaderItem(val title: String) : NavItem()
        /**
         * `isExpanded` is the only mutable field. It is changed in place by `toggleCategoryExpand`
         * and read by `buildNavItemsList` and `CategoryViewHolder`.
         */
        data class CategoryItem(
            val id: Int, val name: String, val slug: String, val link: String,
            val parent: Int, val imageUrl: String,
            val subcategories: List<CategoryItem> = emptyList(),
            var isExpanded: Boolean = false
        ) : NavItem()
    }

    /**
     * Renders the flattened drawer list. Clicks are reported as ids through the three callbacks,
     * and the activity rebuilds `items` in place.
     */
    inner class NavAdapter(
        private val items: List<NavItem>,
        private val onStaticClick: (Int) -> Unit,
        private val onCategoryClick: (Int) -> Unit,
        private val onCategoryExpandToggle: (Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The view-type constants used by `getItemViewType` and `onCreateViewHolder` must stay in
         * agreement.
         */
        private val TYPE_STATIC = 0
        private val TYPE_CATEGORY = 1
        private val TYPE_HEADER = 2

        /**
         * The `when` over the sealed type is exhaustive, so adding a new `NavItem` subclass fails
         * to compile until it gets a view type.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is NavItem.StaticItem -> TYPE_STATIC
            is NavItem.CategoryItem -> TYPE_CATEGORY
            is NavItem.HeaderItem -> TYPE_HEADER
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): RecyclerView.ViewHolder = when (viewType) {
            TYPE_STATIC -> StaticViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_nav_static, parent, false)
            )
            TYPE_CATEGORY -> CategoryViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_nav_category, parent, false)
            )
            TYPE_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_nav_header, parent, false)
            )
            else -> throw IllegalArgumentException("نوع غير معروف: $viewType")
        }

        override fun getItemCount(): Int = items.size

        /**
         * The cast matches because `getItemViewType` gave this position the same type when its
         * holder was created.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is NavItem.StaticItem -> (holder as StaticViewHolder).bind(item)
                is NavItem.CategoryItem -> (holder as CategoryViewHolder).bind(item)
                is NavItem.HeaderItem -> (holder as HeaderViewHolder).bind(item)
            }
        }

        inner class StaticViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(R.id.icon)
            private val title: TextView = itemView.findViewById(R.id.title)
            fun bind(item: NavItem.StaticItem) {
                icon.setImageResource(item.iconRes)
                title.text = item.title
                // The listener is rebound on every bind, so a recycled row always reports the id
                // of its current item.
                itemView.setOnClickListener { onStaticClick(item.id) }
            }
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.title)
            fun bind(item: NavItem.HeaderItem) { title.text = item.title }
        }

        inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.title)
            private val expandIcon: ImageView = itemView.findViewById(R.id.expandIcon)
            fun bind(item: NavItem.CategoryItem) {
                title.text = item.name
                // Rotated 90 degrees when expanded. INVISIBLE (not GONE) keeps leaf rows aligned
                // with rows that show the icon.
                expandIcon.rotation = if (item.isExpanded) 90f else 0f
                expandIcon.visibility =
                    if (item.subcategories.isEmpty()) View.INVISIBLE else View.VISIBLE
                // Tapping the icon expands or collapses the row, while tapping the rest of the row
                // navigates to the category.
                expandIcon.setOnClickListener { onCategoryExpandToggle(item.id) }
                itemView.setOnClickListener { onCategoryClick(item.id) }
            }
        }
    }
}
