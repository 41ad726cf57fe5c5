/*
 * Sends JSON POST and plain GET requests to a backend whose base URL is forced to end in /api, and
 * returns the status code with the response text. The bearer token and base URL are looked up
 * across several SharedPreferences files in a fixed order of precedence. Tokens pass through
 * normalizeToken both when read and before each request is sent. POST bodies also get the device's
 * ANDROID_ID added as device_id when the caller has not set one.
 */
package com.pridevel.app.network

import android.content.Context
import android.provider.Settings
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object ApiClient {
    private const val PREFS_AUTH = ""
    private const val PREFS_CAP_STORAGE = "CapacitorStorage"
    private const val PREFS_LOCAL_GUARD = "fh_local_guard"

    /**
     * Order matters: within each preferences file readAuthToken tries these keys in sequence, and
     * the first value that survives normalizeToken wins.
     */
    private val TOKEN_KEYS = arrayOf(
        "AUTH_TOKEN", "FH_ACCESS", "access_token", "access", "token", "", "authToken"
    )
    private val API_BASE_KEYS = arrayOf(
        "FH_API_BASE", "api_base_url", "API_BASE"
    )

    /**
     * For non-2xx codes, body holds the error stream text. It is empty when the connection offers
     * no stream.
     */
    data class ApiResponse(val code: Int, val body: String)

    @Throws(IOException::class, JSONException::class)
    fun postJson(
        context: Context,
        baseUrl: String,
        path: String,
        jsonBody: JSONObject,
        token: String?
    ): ApiResponse {
        val finalUrl = buildUrl(baseUrl, path)
        val deviceId = getDeviceId(context)
        // This mutates the caller's JSONObject. An existing device_id is kept, and a blank
        // ANDROID_ID adds nothing.
        if (!jsonBody.has("device_id") && deviceId.isNotBlank()) {
            jsonBody.put("device_id", deviceId)
        }
        return httpPostJson(finalUrl, token, jsonBody.toString())
    }

    @Throws(IOException::class)
    fun get(
        context: Context,
        baseUrl: String,
        path: String,
        token: String?
    ): ApiResponse {
        val finalUrl = buildUrl(baseUrl, path)
        return httpGet(finalUrl, token)
    }

    fun buildUrl(baseUrl: String, path: String): String {
        val base = normalizeBaseUrl(baseUrl)
        val apiBase = ensureApiSuffix(base) // guarantees .../api
        return if (path.trim().startsWith("/")) {
            apiBase + path.trim()
        } else {
            "$apiBase/${path.trim()}"
        }
    }



    private fun ensureApiSuffix(base: String): String {
        val b = base.trim().trimEnd(*charArrayOf())
        if (b.endsWith("/api")) return b

        // if URL contains /api/... return up to /api
        val idx = b.indexOf("/api/")
        // Only the first "/api/" counts, and every segment after it is dropped.
        return if (idx != -1) {
            b.substring(0, idx + "/api".length)
        } else {
            "$b/api"
        }
    }



    private fun normalizeBaseUrl(raw: String): String {
        var b = raw.trim().trim(*charArrayOf()).trimEnd(*charArrayOf())

        // Ensure protocol
        if (!b.startsWith("http://") && !b.startsWith("https://")) {
            b = "https://$b"
        }

        return b.trimEnd(*charArrayOf())
    }



    /**
     * The search order is preference file first, then key. A stored value shorter than 10
     * characters after stripping is skipped and the search continues, and null means nothing
     * qualified.
     */
    fun readAuthToken(context: Context): String? {
        for (pName in prefNames(context)) {
            val sp = context.getSharedPreferences(pName, Context.MODE_PRIVATE)
            for (k in TOKEN_KEYS) {
                val v = sp.getString(k, null)
                val cleaned = normalizeToken(v)
                if (!cleaned.isNullOrBlank()) return cleaned
            }
        }
        return null
    }

    /**
     * Unlike tokens, the first non-blank value wins with no length check. The result gets a scheme
     * but not the /api suffix, which buildUrl adds later.
     */
    fun readApiBaseUrl(context: Context, defaultBase: String): String {
        for (pName in prefNames(context)) {
            val sp = context.getSharedPreferences(pName, Context.MODE_PRIVATE)
            for (k in API_BASE_KEYS) {
                val v = sp.getString(k, null)
                if (!v.isNullOrBlank()) return normalizeBaseUrl(v)
            }
        }
        return normalizeBaseUrl(defaultBase)
    }

    /**
     * List order sets the lookup precedence. The third entry is the name of the app's default
     * shared preferences file.
     */
    private fun prefNames(context: Context): List<String> {
        return listOf(
            PREFS_AUTH,
            PREFS_CAP_STORAGE,
            "${context.packageName}_preferences",
            PREFS_LOCAL_GUARD
        )
    }

    private fun normalizeToken(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var t = raw.trim().trim(*charArrayOf())
        // This strips a case-insensitive "Bearer " prefix so the header never reads "Bearer Bearer
        // ...". Seven is the length of that prefix.
        if (t.lowercase(Locale.ROOT).startsWith("bearer ")) {
            t = t.substring(7).trim()
        }
        // For example, "abc123" has length 6, so it returns null and the request goes out without
        // an Authorization header.
        if (t.length < 10) return null
        return t
    }

    @Throws(IOException::class)
    private fun httpGet(url: String, token: String?): ApiResponse {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doInput = true
            conn.setRequestProperty("Accept", "application/json")

            val t = normalizeToken(token)
            if (!t.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $t")
            }

            // Redirects are not followed, so a 3xx status comes back to the caller with whatever
            // error body it has.
            conn.instanceFollowRedirects = false

            val code = conn.responseCode
            // errorStream can be null, for example when there is no body, and orEmpty then turns
            // that into an empty string.
            val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it)).use(BufferedReader::readText) }.orEmpty()
            ApiResponse(code, body)
        } finally {
            // This runs even when responseCode or the read throws, and the IOException still
            // propagates.
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun httpPostJson(url: String, bearerToken: String?, jsonBody: String): ApiResponse {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 20_000
            conn.readTimeout = 25_000
            conn.doInput = true
            conn.doOutput = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            val t = normalizeToken(bearerToken)
            if (!t.isNullOrBlank()) {
                conn.setRequestProperty("Authorization", "Bearer $t")
            }

            conn.instanceFollowRedirects = false

            val bytes = jsonBody.toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count, so non-ASCII JSON gets
            // a matching Content-Length.
            conn.setFixedLengthStreamingMode(bytes.size)
            BufferedOutputStream(conn.outputStream).use { os ->
                os.write(bytes)
                os.flush()
            }

            val code = conn.responseCode
            val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it)).use(BufferedReader::readText) }.orEmpty()
            ApiResponse(code, body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * It returns an empty string on failure or a null lookup, which makes postJson skip device_id.
     */
    fun getDeviceId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
