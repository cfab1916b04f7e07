// Stand-in for the store's server (WordPress with WooCommerce's REST API and the store's own
// save-token endpoint), which can't be had here. It serves HTTPS on this machine's port 443 for
// store.example and www.store.example (stubs/store/hosts maps both names here, and the tests' JVM
// trusts the certificate that build-resources.sh makes), from the data it is given.
package com.veltatec.zaaboubstore.stubs

import com.google.gson.Gson
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StoreServer(
    private val consumerKey: String,
    private val consumerSecret: String,
    private val latestVersion: Int,
    private val updateUrl: String,
    private val categories: List<Category> = listOf(
        Category(10, "ملابس", "clothes", 0, null),
        Category(11, "رجال", "men", 10, "https://store.example/men.png"),
        Category(12, "قمصان", "shirts", 11, null),
        Category(20, "أحذية", "shoes", 0, null)
    )
) {

    data class Category(val id: Int, val name: String, val slug: String, val parent: Int, val image: String?)

    /** A token that the save-token endpoint accepted, with what came with it. */
    data class SavedToken(val userId: Int, val token: String, val nonce: String, val cookie: String?)

    private class TokenBody(val token: String, val user_id: Int)

    val savedTokens = CopyOnWriteArrayList<SavedToken>()
    private val server = MockWebServer()
    private val gson = Gson()

    fun start() {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server.useHttps(context.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun shutdown() = server.shutdown()

    val requestCount get() = server.requestCount

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when ("${request.method} ${url.encodedPath}") {
            "GET /wp-json/wc/v3/products/categories" -> {
                if (url.queryParameter("consumer_key") != consumerKey ||
                    url.queryParameter("consumer_secret") != consumerSecret
                ) {
                    return json(401, mapOf("code" to "woocommerce_rest_cannot_view",
                        "message" to "Sorry, you cannot list resources.", "data" to mapOf("status" to 401)))
                }
                val perPage = url.queryParameter("per_page")?.toIntOrNull() ?: 10
                // Each category carries only id, name, slug, parent and an image holding just src.
                // WooCommerce's carries more fields, honours the page parameter and adds
                // total-count headers.
                json(200, categories.take(perPage).map {
                    mapOf("id" to it.id, "name" to it.name, "slug" to it.slug, "parent" to it.parent,
                        "image" to it.image?.let { src -> mapOf("src" to src) })
                })
            }
            "GET /app-version.json" ->
                json(200, mapOf("latest_version" to latestVersion, "update_url" to updateUrl))
            "POST /wp-json/demoshop/v1/save-token-by-user" -> {
                val nonce = request.getHeader("X-WP-Nonce")
                // Any non-empty nonce passes here. WordPress checks X-WP-Nonce against the
                // cookie's session and answers 403 rest_cookie_invalid_nonce when the check fails.
                if (nonce.isNullOrEmpty()) {
                    return json(403, mapOf("code" to "rest_cookie_invalid_nonce", "message" to "Cookie check failed"))
                }
                val body = gson.fromJson(request.body.readUtf8(), TokenBody::class.java)
                val saved = SavedToken(body.user_id, body.token, nonce, request.getHeader("Cookie"))
                savedTokens.add(saved)
                json(200, mapOf("success" to true, "user_id" to saved.userId))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
