/*
 * Holds at most one connection, tied to its peer address. Every change happens under the slot's
 * lock.
 */
package com.zalroria.kplayer

class RemoteConnectionSlot<T>{
private var peer:String?=null
private var closed=false
@Volatile var current:T?=null
private set

fun attach(connection:T,address:String):Attachment<T> =synchronized(this){
// A connection is refused after close, or while a different address holds the slot. The same
// address replaces the old connection, which is returned.
if(closed||current!=null&&peer!=address)return Attachment(false)
val previous=current
current=connection
peer=address
Attachment(true,previous)
}

fun remove(connection:T):Boolean=synchronized(this){
// Compares by identity, so a stale connection cannot clear a newer one.
if(current!==connection)return false
current=null
peer=null
true
}

fun close():T?=synchronized(this){
closed=true
val previous=current
current=null
peer=null
previous
}

data class Attachment<T>(val accepted:Boolean,val previous:T?=null)
}
