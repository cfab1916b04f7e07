/*
 * Shows the version name and starts loading the store's home page in a WebView kept in the
 * companion object. After 1500 ms it starts MainActivity and finishes, so the main screen takes
 * over a page that is already loading.
 */
package com.veltatec.zaaboubstore

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    companion object {
        // MainActivity.setupWebView adopts this WebView and sets it back to null.
        var preloadedWebView: WebView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.version_text).text = BuildConfig.VERSION_NAME

        // The application context keeps this WebView from holding on to the splash, which finishes
        // before MainActivity adopts it.
        preloadedWebView = WebView(applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            loadUrl("https://www.store.example")
        }

        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1500)
    }
}
