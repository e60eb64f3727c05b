/*
 * Synchronizes the music database's preference snapshot with a remote app-data store in two steps:
 * prepare builds a Plan comparing local, last-synced and server state, and complete acts on the
 * user's choice. The server holds a small 'setting_version' record with a hash and a 'setting'
 * record with current and previous payloads. The version record decides whether the larger record
 * is fetched. Per-account tracking in SharedPreferences keeps the local and server hashes seen at
 * the last successful sync. complete must receive a Plan from prepare and rechecks several times
 * that neither side moved since then.
 */
package com.zalroria.kplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PreferenceSync(private val context: Context) {
    /**
     * Snapshot of both sides taken by prepare; complete uses localHash and headHash to detect
     * changes made after it was built, and head or remote are null when the server had no version
     * record or nothing was fetched.
     */
    data class Plan(
        val local: JSONObject,
        val localHash: String,
        val head: JSONObject?,
        val headHash: String,
        val remote: JSONObject?,
        val serverPayload: JSONObject?,
        val localChanged: Boolean,
        val serverChanged: Boolean,
        val conflict: Boolean
    )
    private val account = AccountStore(context)
    private val prefs = context.getSharedPreferences("preference_sync", Context.MODE_PRIVATE)
    // Per-account key for the locally stored sync state
    private val trackingKey get() = hash(account.email.trim().lowercase())

    fun prepare(): Plan {
        val local = MusicDatabase(context).use { it.preferenceSnapshot() }
        val localHash = hash(local.canonical())
        /**
         * Missing or unparsable tracking yields null, which is treated as never having synced this
         * account.
         */
        val tracking = runCatching { JSONObject(prefs.getString(trackingKey, "") ?: "") }.getOrNull()
        val head = call("read", "setting_version")
        val headHash = head?.getString("hash").orEmpty()
        val localContent = listOf("artists", "liked", "disliked").any { local.getJSONArray(it).length() > 0 }
        /**
         * Without tracking, local counts as changed only with a nonzero version or any artists,
         * liked or disliked entries; version 0 with three empty arrays gives false.
         */
        val localChanged = tracking?.let { localHash != it.optString("localHash") } ?: (
            local.optLong("version") != 0L || localContent
        )
        /**
         * With no head, headHash is empty, so a first sync against an empty server reports no
         * server change.
         */
        val serverChanged = headHash != (tracking?.optString("serverHash") ?: "")
        /**
         * The full setting is downloaded only when a head exists and it either moved or this
         * account has no tracking.
         */
        val fetch = head != null && (serverChanged || tracking == null)
        val payload = if (fetch) {
            val wrapper = call("read", "setting")
            // The wrapper must contain a payload whose hash equals the head's, otherwise the two
            // server records disagree and the sync aborts.
            matching(wrapper, headHash) ?: throw IOException(context.getString(R.string.sync_inconsistent))
        } else null
        val remote = payload?.getJSONObject("snapshot")
        /**
         * A conflict needs a server change plus either a local change or local content at least as
         * new as the server; server version 3 and local version 5 with content is a conflict.
         */
        val conflict = head != null && serverChanged &&
            (localChanged || localContent && head.optLong("version") <= local.optLong("version"))
        return Plan(local, localHash, head, headHash, remote, payload, localChanged, serverChanged, conflict)
    }

    /**
     * Choice 0 cancels, 2 restores the server snapshot, and any other value uploads; returns a
     * status string and throws IOException when a check fails.
     */
    fun complete(plan: Plan, choice: Int): String {
        if (choice == 0) return context.getString(R.string.sync_cancelled)
        val currentLocal = MusicDatabase(context).use { it.preferenceSnapshot() }
        // Any database edit since prepare invalidates the plan.
        if (hash(currentLocal.canonical()) != plan.localHash) {
            throw IOException(context.getString(R.string.sync_local_changed))
        }
        if (choice == 2) {
            val remote = plan.remote ?: throw IOException(context.getString(R.string.sync_missing_server))
            MusicDatabase(context).use {
                // The restore receives the local version and timestamp from the plan, not the
                // server's.
                it.restorePreferences(remote, plan.local.getLong("version"), plan.local.optString("updatedUtc"))
            }
            val newHash = hash(MusicDatabase(context).use { it.preferenceSnapshot() }.canonical())
            // Tracking is rehashed from the database after the restore, so the next prepare sees
            // no local change.
            prefs.edit().putString(trackingKey, JSONObject().put("serverHash", plan.headHash).put("localHash", newHash).toString()).apply()
            return context.getString(R.string.sync_restored)
        }
        if (!plan.localChanged && !plan.serverChanged) return context.getString(R.string.sync_up_to_date)
        val head = call("read", "setting_version")
        val currentHead = head?.optString("hash").orEmpty()
        // The head is read again to catch another device writing since prepare.
        if (currentHead != plan.headHash) throw IOException(context.getString(R.string.sync_server_changed))
        val oldPayload = if (plan.head == null) null else {
            // The current server payload is kept so it can be stored as 'previous' alongside the
            // new one.
            plan.serverPayload ?: matching(call("read", "setting"), plan.headHash)
            ?: throw IOException(context.getString(R.string.sync_inconsistent))
        }
        val latestLocal = MusicDatabase(context).use { it.preferenceSnapshot() }
        if (hash(latestLocal.canonical()) != plan.localHash) {
            throw IOException(context.getString(R.string.sync_local_changed))
        }
        val newPayload = JSONObject().put("snapshot", plan.local).put("deviceName", account.syncDeviceName)
        val newHash = hash(newPayload.canonical())
        val value = JSONObject().put("current", newPayload)
        if (oldPayload != null) value.put("previous", oldPayload)
        // The setting is written before the version record, so during the gap the old head hash
        // still matches the 'previous' payload through matching.
        call("save", "setting", value)
        val currentAfterSave = MusicDatabase(context).use { it.preferenceSnapshot() }
        if (hash(currentAfterSave.canonical()) != plan.localHash) {
            throw IOException(context.getString(R.string.sync_local_changed))
        }
        // The head should still be the old hash here because setting_version has not been
        // rewritten yet.
        val observedHead = call("read", "setting_version")?.optString("hash").orEmpty()
        if (observedHead != plan.headHash) throw IOException(context.getString(R.string.sync_server_changed))
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        val stamp = format.format(Date())
        // The stored hash covers the whole payload including deviceName, which is what matching
        // compares against.
        call("save", "setting_version", JSONObject()
            .put("version", plan.local.getLong("version")).put("updatedUtc", stamp)
            .put("deviceName", account.syncDeviceName).put("hash", newHash))
        // serverHash becomes the new head hash and localHash the uploaded snapshot's hash.
        prefs.edit().putString(trackingKey, JSONObject().put("serverHash", newHash).put("localHash", plan.localHash).toString()).apply()
        return context.getString(R.string.sync_uploaded)
    }

    /**
     * Posts one JSON request per call; reads return the 'value' object or null on 404, and saves
     * return the response only when it reports success.
     */
    private fun call(action: String, key: String, value: JSONObject? = null): JSONObject? {
        if (account.email.isBlank() || account.syncToken.isBlank()) {
            throw IOException(context.getString(R.string.sync_sign_in_required))
        }
        val body = JSONObject().put("action", action).put("email", account.email)
            .put("token", account.syncToken).put("appId", "YOUR_APP_ID").put("keyName", key)
        if (value != null) body.put("value", value)
        val connection = serverUrl("https://api.appdata-host.example/appdata").openConnection() as HttpURLConnection
        try {
            LegacyTls.configure(connection)
            connection.connectTimeout = 15_000; connection.readTimeout = 15_000
            connection.requestMethod = "POST"; connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // A missing key on read is an empty state rather than an error.
            if (action == "read" && status == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (status !in 200..299) throw IOException("AppData HTTP $status")
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val response = JSONObject(text)
            if (action == "read") return response.getJSONObject("value")
            if (!response.optBoolean("success")) throw IOException(context.getString(R.string.sync_save_not_confirmed))
            return response
        } finally { connection.disconnect() }
    }

    /**
     * Returns whichever of current or previous hashes to head, checking current first; null when
     * none match or the wrapper is null.
     */
    private fun matching(wrapper: JSONObject?, head: String): JSONObject? {
        if (wrapper == null) return null
        listOf("current", "previous").forEach { field ->
            val value = wrapper.optJSONObject(field) ?: return@forEach
            if (hash(value.canonical()) == head) return value
        }
        return null
    }

    // Serializes JSON with sorted keys so equal content always hashes the same
    private fun Any.canonical(): String = when (this) {
        // Keys are sorted and no whitespace is emitted, so objects with the same content in
        // different insertion order serialize identically; unsupported value types throw.
        JSONObject.NULL -> "null"
        is JSONObject -> keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
            quote(key) + ":" + get(key).canonical()
        }
        is JSONArray -> (0 until length()).joinToString(",", "[", "]") { get(it).canonical() }
        is String -> quote(this); is Boolean -> toString(); is Number -> JSONObject.numberToString(this)
        else -> throw IOException("Invalid sync value")
    }

    private fun quote(value: String): String {
        val out = StringBuilder("\"")
        value.forEach { character ->
            out.append(when (character) {
                '"' -> "\\\""; '\\' -> "\\\\"; '\b' -> "\\b"; '\u000C' -> "\\f"
                '\n' -> "\\n"; '\r' -> "\\r"; '\t' -> "\\t"
                else -> if (character.code < 32) "\\u" + character.code.toString(16).uppercase(Locale.ROOT).padStart(4, '0') else character
            })
        }
        return out.append('"').toString()
    }

    private fun hash(text: String): String {
        // Masking with 0xff keeps each byte unsigned, so -1 becomes ff in the lowercase hex
        // result.
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
