/*
 * Shows the hub's current queue in a dialog-sized window, where each row selects or removes its
 * track, and sends reorder, shuffle and save actions to PlayerHub as commands. onStart registers
 * the change listener and onStop removes it, so redraws happen only while the window is visible.
 * render compares the queue's JSON with the last one drawn, so repeated notifications redraw only
 * on a real change. Saving gets a suggested name in the background, asks the user for a name, and
 * stores a copy of the queue. It then binds the stored queue and forces a redraw.
 */
package com.zalroria.kplayer

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

class QueueActivity:MusicActivity(){
/**
 * JSON of the last queue drawn; setting it to an empty string makes the next render redraw.
 */
private var last=""
/**
 * Kept in a field so onStart adds, and onStop removes, the same function instance.
 */
private val changed:()->Unit={render()}
override fun onCreate(saved:Bundle?){super.onCreate(saved);setFinishOnTouchOutside(true);setContentView(R.layout.activity_now_playing);findViewById<View>(R.id.save_queue_playlist).setOnClickListener{if(!busy)save()};findViewById<View>(R.id.shuffle_songs).setOnClickListener{if(!busy)PlayerHub.command(this,"shuffle_queue")};render()}
/**
 * Width is the screen minus 32dp, capped at 600dp; for example, 1080px at density 3 gives
 * 1080-96=984, under the 1800 cap. Height is 80% of the screen, capped at 640dp.
 */
override fun onStart(){super.onStart();val m=resources.displayMetrics;val w=(m.widthPixels-32*m.density).toInt().coerceAtMost((600*m.density).toInt());val h=(m.heightPixels*0.8f).toInt().coerceAtMost((640*m.density).toInt());window.setLayout(w,h);PlayerHub.listeners+=changed;render()}
override fun onStop(){PlayerHub.listeners-=changed;super.onStop()}
// moves are only sent while the hub still holds the queue that was rendered
private fun render(){if(busy)return;val q=PlayerHub.queue;val j=q.json();if(j==last)return;last=j;supportActionBar?.title=if(q.source.isEmpty())getString(R.string.now_playing) else q.title;findViewById<View>(R.id.shuffle_songs).isEnabled=q.tracks.size>1;rows(q.tracks.mapIndexed{i,t->MusicRow(((if(i==q.index)"▶ " else "")+t.display),t.artist,action={PlayerHub.command(this,"select",JSONObject().put("index",i))},remove={PlayerHub.command(this,"remove",JSONObject().put("index",i))})}){f,to->if(PlayerHub.queue.tracks.map{it.uri}==q.tracks.map{it.uri})PlayerHub.command(this,"move",JSONObject().put("index",f).put("to",to))}}
/**
 * An empty queue is not saved. The positive button's listener is replaced in the show listener so
 * a blank name shows an error and keeps the dialog open. The copy is stored with an empty source.
 */
private fun save(){val q=PlayerHub.queue;if(q.tracks.isEmpty())return;job({storage.nextName()}){suggested->val v=layoutInflater.inflate(R.layout.dialog_playlist_name,null);val field=v.findViewById<EditText>(R.id.playlist_name);field.setText(suggested);field.selectAll();val dialog=MaterialAlertDialogBuilder(this).setTitle(R.string.save_new_playlist).setView(v).setPositiveButton(R.string.save_playlist,null).setNegativeButton(R.string.cancel_playlist,null).create();dialog.setOnShowListener{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener{val name=field.text.toString().trim();if(name.isBlank()){field.error=getString(R.string.enter_playlist_name);return@setOnClickListener};dialog.dismiss();job({storage.save(q.copy(source=""),name)}){saved->PlayerHub.command(this,"bind",JSONObject().put("queue",saved.json()));last="";render()}}};dialog.show()}}
}
