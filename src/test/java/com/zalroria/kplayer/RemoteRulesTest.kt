/*
 * Checks the remote's lower layers without Bluetooth. Byte chunks are fed to RemoteFrames, single
 * request lines are run through RemoteProtocol.execute after TestKit.reset, and attach, remove and
 * close are called on a RemoteConnectionSlot holding plain objects.
 */
package com.zalroria.kplayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.charset.CharacterCodingException

/** The rules under the Bluetooth remote: line framing, request validation and the one-peer connection slot. */
@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    @Test
    fun framesSplitLinesAcrossReadsWithinTheLimit() {
        val lines = mutableListOf<String>()
        val frames = RemoteFrames(8) { lines += it }
        val e = "é".toByteArray()
        // "é" is two bytes split across the two feeds, so decoding waits for the newline; "\r\n"
        // yields "ab" without the carriage return, and the empty line yields nothing.
        frames.feed("ab\r\n\n{".toByteArray() + e[0])
        frames.feed(byteArrayOf(e[1]) + "}\n12345678\n".toByteArray())
        assertEquals(listOf("ab", "{é}", "12345678"), lines)
        // Nine bytes without a newline exceed the 8-byte limit, while exactly eight were accepted
        // above.
        assertThrows(IllegalArgumentException::class.java) { frames.feed("123456789".toByteArray()) }
        // A lone lead byte before a newline is not valid UTF-8, so decoding throws.
        assertThrows(CharacterCodingException::class.java) { RemoteFrames {}.feed(byteArrayOf(e[0], 10)) }
    }

    @Test
    fun protocolAnswersValidRequestsAndRefusesTheRest() {
        TestKit.reset()
        fun run(line: String) = RemoteProtocol.execute(line).also { assertTrue(it.endsWith("}\n")) }.let(::JSONObject)
        val id = "x".repeat(64)
        run("""{"id":"$id","command":"get_state"}""").let { assertTrue(it.getBoolean("ok")); assertEquals(id, it.getString("id")); assertTrue(it.has("state")) }
        run("""{"v":1,"id":"n","command":"next"}""").let { assertFalse(it.getBoolean("ok")); assertEquals("player_unavailable", it.getString("error")) }
        // Each of these lines is refused as invalid_request with state still attached. The id is
        // echoed when readable, cut to 64 characters when too long, and empty for non-JSON.
        for ((line, echoed) in listOf(
            """{"v":2,"id":"a","command":"get_state"}""" to "a", "not json" to "", """{"id":"b","command":"eject"}""" to "b",
            """{"id":"c"}""" to "c", """{"id":"${id}y","command":"get_state"}""" to id,
        )) run(line).let {
            assertEquals(line, "invalid_request", it.getString("error"))
            assertEquals(echoed, it.getString("id"))
            assertFalse(it.getBoolean("ok"))
            assertTrue(it.has("state"))
        }
    }

    @Test
    fun slotHoldsOnePeerAndRefusesAfterClose() {
        val slot = RemoteConnectionSlot<Any>()
        val (a1, a2, b) = listOf(Any(), Any(), Any())
        // A first attach is accepted with no replaced peer, and another name is refused while A
        // holds the slot. When A reconnects with a new object, the old object is handed back and
        // only the newer one's removal frees the slot. Close returns the holder and refuses later
        // attaches.
        assertEquals(RemoteConnectionSlot.Attachment<Any>(true), slot.attach(a1, "A"))
        assertFalse(slot.attach(b, "B").accepted)
        assertEquals(RemoteConnectionSlot.Attachment(true, a1), slot.attach(a2, "A"))
        assertFalse(slot.remove(a1))
        assertTrue(slot.remove(a2))
        assertTrue(slot.attach(b, "B").accepted)
        assertEquals(b, slot.close())
        assertFalse(slot.attach(a1, "A").accepted)
        assertNull(slot.current)
    }
}
