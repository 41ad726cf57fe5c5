/*
 * Tests ApiClient's URL building, its reads of base URL and auth token from the "CapacitorStorage"
 * shared preferences, and its GET and POST calls. The calls go to a local HttpServer that is
 * started before each test and stopped after it. The server echoes the method, path, Authorization
 * and Content-Type headers and the raw body back as JSON. Each test then checks what ApiClient
 * actually sent by parsing the response body it got back.
 */
package com.pridevel.app.network

import android.content.Context
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** Stands in for the app's backend: answers with what it received; a path with "fail" gets a 422. */
    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val echo = JSONObject()
                .put("method", ex.requestMethod)
                .put("path", ex.requestURI.path)
                .put("authorization", ex.requestHeaders.getFirst("Authorization"))
                .put("contentType", ex.requestHeaders.getFirst("Content-Type"))
                .put("body", ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val bytes = echo.toString().toByteArray(Charsets.UTF_8)
            // The status depends only on the path, and the echo's byte length is sent up front as
            // the content length.
            ex.sendResponseHeaders(if ("fail" in ex.requestURI.path) 422 else 200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The preferences file these tests seed, which the read tests show ApiClient consults.
     */
    private fun prefs() = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)

    @Test
    fun buildUrlAddsProtocolAndKeepsOneApiSegment() {
        // A bare host gets https and an /api prefix; a base already ending in /api/v1 is cut back
        // to one /api segment, and a leading slash on the path is not doubled.
        assertEquals("https://api.example.org/api/ping", ApiClient.buildUrl("api.example.org", "ping"))
        assertEquals("http://127.0.0.1:8080/api/x", ApiClient.buildUrl("http://127.0.0.1:8080/api/v1", "/x"))
        assertEquals("http://h.test/api/x", ApiClient.buildUrl("http://h.test/api", "x"))
    }

    @Test
    fun readApiBaseUrlGivesStoredOrDefaultBaseNormalized() {
        // With nothing stored, the default is trimmed of spaces and given https.
        assertEquals("https://default.test", ApiClient.readApiBaseUrl(context, " default.test "))
        // commit writes synchronously, so the next read sees the stored value.
        prefs().edit().putString("api_base_url", "stored.test").commit()
        assertEquals("https://stored.test", ApiClient.readApiBaseUrl(context, "default.test"))
    }

    @Test
    fun readAuthTokenStripsBearerAndSkipsShortValues() {
        assertNull(ApiClient.readAuthToken(context))
        // The "short" AUTH_TOKEN value is passed over, and the "token" value is returned without
        // its "Bearer " prefix.
        prefs().edit().putString("AUTH_TOKEN", "short").putString("token", "Bearer abcdef123456").commit()
        assertEquals("abcdef123456", ApiClient.readAuthToken(context))
    }

    @Test
    fun postJsonSendsBearerJsonAndDeviceId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-42")

        // The body gains a device_id taken from ANDROID_ID, and the path "points" is sent to
        // /api/points.
        val res = ApiClient.postJson(context, base, "points", JSONObject().put("n", 1), "token-1234567")
        assertEquals(200, res.code)
        val echo = JSONObject(res.body)
        assertEquals("POST", echo.getString("method"))
        assertEquals("/api/points", echo.getString("path"))
        assertEquals("Bearer token-1234567", echo.getString("authorization"))
        assertEquals("application/json; charset=utf-8", echo.getString("contentType"))
        val sent = JSONObject(echo.getString("body"))
        assertEquals(1, sent.getInt("n"))
        assertEquals("device-42", sent.getString("device_id"))

        // A body that already carries device_id keeps its own value, here with no token given.
        val own = ApiClient.postJson(context, base, "points", JSONObject().put("device_id", "mine"), null)
        assertEquals("mine", JSONObject(JSONObject(own.body).getString("body")).getString("device_id"))
    }

    @Test
    fun postJsonGivesNon2xxCodeAndErrorBody() {
        // A 422 still returns its code and error body, since the test reaches the asserts.
        val res = ApiClient.postJson(context, base, "fail", JSONObject(), "token-1234567")
        assertEquals(422, res.code)
        assertEquals("/api/fail", JSONObject(res.body).getString("path"))
    }

    @Test
    fun getSendsBearerAndGivesCodeAndBody() {
        // A token that already starts with "Bearer " is sent as given, not prefixed twice.
        val res = ApiClient.get(context, base, "/me", "Bearer token-1234567")
        assertEquals(200, res.code)
        val echo = JSONObject(res.body)
        assertEquals("GET", echo.getString("method"))
        assertEquals("/api/me", echo.getString("path"))
        assertEquals("Bearer token-1234567", echo.getString("authorization"))
    }
}
