/*
 * Holds a snapshot of the queue: its tracks, current index, source, title and playback position.
 * json() writes it as a JSON string and parse() reads it back.
 */
package com.zalroria.kplayer

import org.json.JSONArray
import org.json.JSONObject

data class QueueData(val tracks:List<Track>,val index:Int=0,val source:String="",val title:String="Now playing",val position:Long=0){
fun json():String=JSONObject().put("tracks",JSONArray().also{a->tracks.forEach{a.put(it.json())}}).put("index",index).put("source",source).put("title",title).put("position",position).toString()
/**
 * A missing index or position reads as 0, a missing source as empty, and a missing title as "Now
 * playing". A missing tracks array throws.
 */
companion object{fun parse(text:String):QueueData{val json=JSONObject(text);val array=json.getJSONArray("tracks");val tracks=(0 until array.length()).map{Track.parse(array.getJSONObject(it))};return QueueData(tracks,json.optInt("index"),json.optString("source"),json.optString("title","Now playing"),json.optLong("position"))}}
}
