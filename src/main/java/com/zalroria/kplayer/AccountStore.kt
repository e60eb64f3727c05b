/*
 * Keeps login state in the private "account" preferences and sends JSON account requests to a
 * remote endpoint. Each public call builds a body with the stored email and a persisted random
 * token, sends it through post and returns the parsed reply. A successful request carrying a
 * password or PIN sets the authenticated flag, which gates syncToken. logout clears the token and
 * the flag, so the next call creates a new token.
 */
package com.zalroria.kplayer

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

class AccountStore(context: Context) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val email: String get() = prefs.getString("email", "") ?: ""

    val authenticated: Boolean get() = prefs.getBoolean("authenticated", false)

    /**
     * Empty while not authenticated, even if a token is stored.
     */
    internal val syncToken: String get() = if (authenticated) prefs.getString("token", "") ?: "" else ""

    internal val syncDeviceName: String get() = device()

    private fun token(): String {
        val current = prefs.getString("token", "") ?: ""
        // 128 random bytes encode to 256 hex characters, so a missing value or one of any other
        // length is replaced.
        if (current.length == 256) return current
        val bytes = ByteArray(128)
        SecureRandom().nextBytes(bytes)
        // Masking with 255 turns a negative byte such as -1 into 255, written as "ff".
        val next = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
        prefs.edit().putString("token", next).apply()
        return next
    }

    private fun device(): String {
        prefs.getString("device", null)?.let { return it }
        // Built once from manufacturer, model and the first 8 characters of a random UUID, then
        // reused from preferences.
        val value = "${Build.MANUFACTURER} ${Build.MODEL}-${UUID.randomUUID().toString().take(8)}"
        prefs.edit().putString("device", value).apply()
        return value
    }

    fun request(email: String, password: String = "", pin: String = ""): JSONObject {
        val body = JSONObject().put("email", email).put("token", token()).put("deviceName", device())
        if (password.isNotEmpty()) body.put("action", "passwordLogin").put("password", password.trim())
        if (pin.isNotEmpty()) body.put("pin", pin)
        return post(body).also {
            // The email is saved whatever the reply says, but only a success that carried a
            // password or PIN marks the account authenticated.
            prefs.edit().putString("email", email).apply()
            if (it.optBoolean("success") && (pin.isNotEmpty() || password.isNotEmpty())) prefs.edit().putBoolean("authenticated", true).apply()
        }
    }

    fun session(): JSONObject = post(JSONObject().put("action", "checkSession").put("email", email).put("token", token()))

    fun password(old: String?, password: String): JSONObject {
        val body = JSONObject().put("action", if (old == null) "createPassword" else "changePassword").put("email", email).put("token", token()).put("password", password.trim())
        if (old != null) body.put("oldPassword", old)
        return post(body)
    }

    /**
     * Email and device name stay stored.
     */
    fun logout() { prefs.edit().remove("token").remove("authenticated").apply() }

    private fun post(body: JSONObject): JSONObject {
        val connection = serverUrl("https://api.appvendor.example/oauth").openConnection() as HttpURLConnection
        try {
            connection.apply {
                LegacyTls.configure(this)
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Non-2xx replies are read from the error stream, and an error object with the status
            // code is returned when no stream exists. A body that is not JSON throws from the
            // JSONObject constructor.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            return stream?.bufferedReader()?.use { JSONObject(it.readText()) } ?: JSONObject().put("error", "HTTP ${connection.responseCode}")
        } finally {
            connection.disconnect()
        }
    }
}
