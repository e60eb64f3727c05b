/*
 * Buffers bytes until a newline, then decodes them and passes the text on without a trailing
 * carriage return. Empty messages are skipped.
 */
package com.zalroria.kplayer

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// splits a byte stream into newline-terminated UTF-8 messages
class RemoteFrames(private val limit:Int=4096,private val receive:(String)->Unit){
private val pending=ByteArrayOutputStream()

@Synchronized
fun feed(bytes:ByteArray){
for(byte in bytes){
if(byte=='\n'.code.toByte()){
val frame=pending.toByteArray()
pending.reset()
// A fresh strict decoder is made for each frame, so malformed UTF-8 throws instead of being
// replaced.
val decoder=Charsets.UTF_8.newDecoder()
.onMalformedInput(CodingErrorAction.REPORT)
.onUnmappableCharacter(CodingErrorAction.REPORT)
val message=decoder.decode(ByteBuffer.wrap(frame)).toString().trimEnd('\r')
if(message.isNotEmpty())receive(message)
}else{
// With limit 4096, a run of 4096 bytes is accepted, and the next byte before a newline throws.
require(pending.size()<limit){"frame_too_large"}
pending.write(byte.toInt())
}
}
}
}
