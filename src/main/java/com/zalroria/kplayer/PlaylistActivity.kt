/*
 * Shows the saved playlists and lets the user create, open, delete, back up and restore them. Each
 * storage step goes through job, which takes a work block and a callback that receives its result.
 * While busy is set, the options menu does nothing and onResume does not reload. Creating a
 * playlist, or saving a queue through play, fetches a suggested name, asks the user to confirm it,
 * saves, and then opens the detail screen. Backup and restore launch a picker with the menu id as
 * the request code, and onActivityResult routes the chosen location by that code.
 */
package com.zalroria.kplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import com.zalroria.legacypathpicker.LegacyPathPicker
import org.json.JSONObject
import java.io.File
import java.io.IOException

class PlaylistActivity : MusicActivity() {
    override fun onCreate(saved: Bundle?) { super.onCreate(saved); page("Playlist"); action("Tạo mới") { newPlaylist() }; action("Mở M3U") { openFiles() } }
    override fun onResume() { super.onResume(); if (!busy) load() }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 71, 0, "Sao lưu JSON"); menu.add(0, 72, 1, "Khôi phục JSON"); return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (busy) return true
        try {
            // The menu item id doubles as the activity request code.
            val request = when (item.itemId) { 71 -> 71; 72 -> 72; else -> return super.onOptionsItemSelected(item) }
            // For a backup with the legacy picker, the user picks a folder and the file is created
            // inside it later. Otherwise the system create-document dialog proposes
            // playlists.json.
            val intent = if (request == 71) {
                if (LegacyPathPicker.isSupported()) LegacyPathPicker.folderIntent(this)
                else Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "playlists.json")
            } else {
                if (LegacyPathPicker.isSupported()) LegacyPathPicker.fileIntent(this, extensions = arrayOf("json"))
                else Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(intent, request)
        } catch (err: Exception) { error(err) }
        return true
    }
    fun details(source: String) = startActivity(Intent(this, PlaylistDetailActivity::class.java).putExtra("source", source))
    private fun newPlaylist() = job({ storage.nextName() }) { name -> askName(name) { saved -> job({ storage.save(QueueData(emptyList()), saved) }) { details(it.source) } } }
    /**
     * A queue handed to this screen is saved as a new playlist, with its source cleared, instead
     * of being played.
     */
    override fun play(queue: QueueData): Boolean { job({ storage.nextName() }) { name -> askName(name) { saved -> job({ storage.save(queue.copy(source = ""), saved) }) { details(it.source) } } }; return true }
    private fun askName(initial: String, done: (String) -> Unit) {
        val input = EditText(this).apply { setSingleLine(); setText(initial); selectAll() }
        val dialog = AlertDialog.Builder(this).setTitle("Tên playlist").setView(input).setPositiveButton("Lưu", null).setNegativeButton("Hủy", null).create()
        // The positive button's listener is replaced after the dialog is shown, so a blank name
        // keeps the dialog open with an error instead of dismissing it.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = input.text.toString().trim(); if (name.isEmpty()) input.error = "Nhập tên playlist" else { dialog.dismiss(); done(name) }
        } }
        dialog.show()
    }
    /**
     * Each row shows the file name without its last extension, so "Road trip.m3u" shows as "Road
     * trip". Tapping a row reads the file and calls the base play, which avoids the save-as
     * override above. Deleting tells the playback service to detach that source and then reloads
     * the list.
     */
    fun load(): Unit = job({ storage.libraryFiles() }) { files -> rows(files.map { file -> MusicRow(file.name.orEmpty().substringBeforeLast('.'), action = { job({ storage.readPlaylist(file) }) { super.play(it) } }, remove = {
        AlertDialog.Builder(this).setMessage("Xóa playlist ${file.name.orEmpty().substringBeforeLast('.')}? Các file nhạc vẫn được giữ.")
            .setPositiveButton("Xóa") { _, _ -> job({ storage.deletePlaylist(file.uri.toString()) }) { PlaybackService.instance?.execute("detach", JSONObject().put("source", file.uri.toString())); load() } }
            .setNegativeButton("Hủy", null).show() }, open = { details(file.uri.toString()) }) })
    }
    @Suppress("DEPRECATION") override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        // Only OK results that carry data for request codes 71 or 72 continue.
        super.onActivityResult(request, result, data); if (result != RESULT_OK || data == null || request !in 71..72) return
        try {
        // The legacy picker returns a filesystem path, which is wrapped as a file URI. Otherwise
        // the document URI from the intent is used.
        val uri = if (LegacyPathPicker.isSupported()) LegacyPathPicker.selectedPath(data)?.let { Uri.fromFile(File(it)) }
        else data.data
        if (uri == null) return
        // With the legacy picker, the URI is a folder, so a file named playlists-<millis>.json is
        // created there, and failing to create it throws an IOException. A URI from the system
        // dialog is written directly. A restore reads the document first, asks for confirmation,
        // then reloads the list.
        if (request == 71) job({ val json = storage.backupJson(); val target = if (LegacyPathPicker.isSupported()) DocumentFile.fromFile(File(uri.path!!)).createFile("application/json", "playlists-${System.currentTimeMillis()}.json")?.uri ?: throw IOException("Không tạo được bản sao lưu.") else uri; storage.writeDocument(target, json) }) { Toast.makeText(this, "Đã sao lưu playlist, không kèm file nhạc.", Toast.LENGTH_LONG).show() }
        else job({ storage.readDocument(uri) }) { json -> AlertDialog.Builder(this).setTitle("Khôi phục playlist?").setMessage("Thêm các playlist từ bản sao lưu vào thư viện. Playlist hiện có được giữ nguyên. File nhạc phải còn đúng vị trí.")
            .setPositiveButton("Khôi phục") { _, _ -> job({ storage.restoreBackup(json) }) { load() } }.setNegativeButton("Hủy", null).show() }
        } catch (err: Exception) { error(err) }
    }
}
