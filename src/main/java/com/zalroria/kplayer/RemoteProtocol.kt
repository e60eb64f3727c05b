/*
 * Implements a newline-terminated JSON protocol with the standard Bluetooth client configuration
 * descriptor UUID and UUIDs for a service and its command and state characteristics. execute
 * parses one request line, validates it, lets get_state and get_track answer directly, and passes
 * every other allowed command to the running PlaybackService. Every reply and every packet carries
 * the current PlayerHub.state.
 */
package com.zalroria.kplayer

import java.util.UUID

import org.json.JSONObject

object RemoteProtocol {
    val SERVICE: UUID = UUID.fromString("d912d4a0-5cda-4b3c-8c23-71de74ab8170")
    val COMMAND: UUID = UUID.fromString("d912d4a1-5cda-4b3c-8c23-71de74ab8170")
    val STATE: UUID = UUID.fromString("d912d4a2-5cda-4b3c-8c23-71de74ab8170")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val commands =
        setOf(
            "get_state", "get_track", "volume_up", "volume_down", "set_volume", "play_pause", "play", "pause", "repeat",
            "shuffle", "previous", "next", "seek"
        )

    /**
     * Builds a pushed event with no id, so receivers can split the stream on the trailing newline.
     */
    fun packet(event: String): String =
        JSONObject().put("v", 1).put("event", event).put("state", PlayerHub.state).toString() + "\n"

    fun execute(line: String): String {
        // Malformed JSON gives a null request, which the require below turns into invalid_request.
        val request = runCatching { JSONObject(line) }.getOrNull()
        // The id is read outside runCatching so that even rejected requests echo it, cut to 64
        // characters, e.g. a 100-character id fails the check and returns its first 64.
        val id = request?.optString("id").orEmpty()
        val response =
            runCatching {
                // A missing "v" counts as version 1. A missing "command" makes getString throw,
                // which is also reported as invalid_request.
                require(id.length <= 64 && request != null && request.optInt("v", 1) == 1)
                val command = request.getString("command")
                require(command in commands)
                val service = PlaybackService.instance
                // A null error means the command succeeded
                val error =
                    if (command in setOf("get_state", "get_track")) null
                    else if (service == null) "player_unavailable"
                    else service.execute(command, request)
                JSONObject().put("v", 1).put("id", id).put("ok", error == null).apply {
                    if (error != null) put("error", error)
                    put("state", PlayerHub.state)
                }
            }.getOrElse {
                JSONObject().put("v", 1).put("id", id.take(64)).put("ok", false)
                    .put("error", "invalid_request").put("state", PlayerHub.state)
            }
        return response.toString() + "\n"
    }
}
