/*
 * Base screen for music pages: it builds a toolbar page, a row of action buttons and a list of
 * rows, and runs slow work one task at a time on a single background thread. A shared busy flag
 * gates every click, drag, picker launch and new task. job and scan set it before handing work to
 * the executor and clear it on the UI thread, then replay any picker result that arrived
 * meanwhile. A chosen library folder is saved, scanned and stored under a process-wide lock;
 * picked files are split into audio and playlists, then scanned or read and handed to play.
 */
package com.zalroria.kplayer

import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalroria.legacypathpicker.LegacyPathPicker
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

abstract class MusicActivity : AppCompatActivity() {
    protected val storage by lazy { MusicStorage(applicationContext) }
    /**
     * While true, clicks, drags, pickers and new jobs are ignored, and picker results are queued
     * instead of handled.
     */
    protected var busy = false
    /**
     * A single thread runs tasks strictly in submission order; onDestroy shuts it down with
     * shutdownNow.
     */
    protected val work: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Cancel flag of the scan in progress, kept so onDestroy can stop it; null when no scan runs.
     */
    private var cancellation: AtomicBoolean? = null
    private var progressDialog: AlertDialog? = null
    /**
     * Holds at most one deferred picker result; a newer result replaces an older one.
     */
    private var pendingPicker: Triple<Int, Int, Intent?>? = null
    /**
     * Becomes false in onDestroy; every UI-thread callback from the worker checks it before
     * touching views or clearing busy.
     */
    var alive = true
        private set

    /** Replays a picker result that arrived while another operation was running. */
    private fun drainPicker() {
        val pending = pendingPicker ?: return
        // The result stays queued while busy; each job and scan completion calls this again once
        // busy is cleared.
        if (busy) return
        // Cleared before the replay so it runs once, even if the replay starts a new job.
        pendingPicker = null
        onActivityResult(pending.first, pending.second, pending.third)
    }

    /**
     * Replaces the whole content view on every call, so the given layout must contain the toolbar
     * id; with back, the navigation icon finishes the activity.
     */
    protected fun page(title: String, back: Boolean = true, layout: Int = R.layout.music_page) {
        setContentView(layout)
        val bar = findViewById<Toolbar>(R.id.music_toolbar)
        bar.title = title
        setSupportActionBar(bar)
        if (back) {
            bar.setNavigationIcon(R.drawable.outline_back)
            bar.setNavigationOnClickListener { finish() }
        }
    }

    /**
     * Width 0 with weight 1 makes every added button share the action row equally.
     */
    protected fun action(label: String, click: () -> Unit) {
        val row = findViewById<LinearLayout>(R.id.music_actions)
        val button = MaterialButton(this).apply {
            text = label
            setOnClickListener { if (!busy) click() }
        }
        row.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Drag reordering is enabled only when onMove is given; the dragged row's adapter position
     * travels as the drag's local state.
     */
    protected fun rows(rows: List<MusicRow>, onMove: ((Int, Int) -> Unit)? = null) {
        val list = findViewById<ListView>(R.id.music_list)
        list.setOnDragListener { v, event ->
            val from = event.localState as? Int
            when (event.action) {
                // Returning false here makes the list receive no more events for this drag, so
                // drags are refused without onMove, without an Int position, or while busy.
                DragEvent.ACTION_DRAG_STARTED -> onMove != null && from != null && !busy
                DragEvent.ACTION_DRAG_LOCATION -> {
                    // childCount covers only visible children, so the hovered position is matched
                    // by offsetting with firstVisiblePosition; for example, with first visible 10,
                    // hovering position 12 dims child 2 to 0.55.
                    val position = list.pointToPosition(event.x.toInt(), event.y.toInt())
                    for (index in 0 until list.childCount) {
                        list.getChildAt(index).alpha = if (list.firstVisiblePosition + index == position) 0.55f else 1f
                    }
                    // A 48dp band at the top and bottom (96 px at density 2.0) scrolls the list by
                    // that band's height over 150 ms while the finger is inside it.
                    val edge = (48 * resources.displayMetrics.density).toInt()
                    when {
                        event.y < edge -> list.smoothScrollBy(-edge, 150)
                        event.y > list.height - edge -> list.smoothScrollBy(edge, 150)
                        else -> {}
                    }
                    true
                }
                DragEvent.ACTION_DROP -> {
                    val target = list.pointToPosition(event.x.toInt(), event.y.toInt())
                    // pointToPosition gives INVALID_POSITION (-1) when not over a row, which fails
                    // the indices check, so drops off the rows, onto the source row or while busy
                    // are ignored.
                    if (from != null && target in rows.indices && from != target && !busy) onMove?.invoke(from, target)
                    true
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    // Restores full opacity whether or not the drop was accepted.
                    for (index in 0 until list.childCount) list.getChildAt(index).alpha = 1f
                    true
                }
                else -> true
            }
        }
        // Row views are recycled, so getView resets every visibility, text and listener on each
        // bind.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, view: View?, parent: ViewGroup): View {
                val row = getItem(position)
                val current = view ?: layoutInflater.inflate(R.layout.music_row, parent, false)
                // A recycled view may still carry the 0.55 dim from a drag.
                current.alpha = 1f
                current.findViewById<TextView>(R.id.row_title).text = row.title
                val detail = current.findViewById<TextView>(R.id.row_detail)
                detail.text = row.detail
                detail.visibility = if (row.detail.isEmpty()) View.GONE else View.VISIBLE
                // A row tap prefers open and falls back to action.
                current.setOnClickListener { if (!busy) (row.open ?: row.action)() }
                current.setOnLongClickListener { v ->
                    if (onMove == null || busy) false else v.startDrag(ClipData.newPlainText("", ""), View.DragShadowBuilder(v), position, 0)
                }
                val play = current.findViewById<ImageButton>(R.id.row_play)
                play.visibility = if (row.canPlay) View.VISIBLE else View.GONE
                play.setOnClickListener { if (!busy && row.canPlay) row.action() }
                val heart = current.findViewById<Button>(R.id.row_heart)
                // A null favorite hides the heart; true shows a filled red heart, false an
                // outlined gray one.
                heart.visibility = if (row.favorite == null) View.GONE else View.VISIBLE
                heart.text = if (row.favorite == true) "♥" else "♡"
                heart.setTextColor(if (row.favorite == true) Color.RED else Color.GRAY)
                heart.contentDescription = (if (row.favorite == true) "Bỏ yêu thích " else "Yêu thích ") + row.title
                heart.setOnClickListener { if (!busy) row.heart?.invoke() }
                // The four optional row buttons share one rule: a null action hides the button.
                for ((id, action) in listOf(R.id.row_search to row.search, R.id.row_remove to row.remove, R.id.row_up to row.up, R.id.row_down to row.down)) {
                    val button = current.findViewById<View>(id)
                    button.visibility = if (action == null) View.GONE else View.VISIBLE
                    button.setOnClickListener { if (!busy && action != null) action() }
                }
                return current
            }
        }
        findViewById<TextView>(R.id.music_empty).apply {
            text = "Chưa có mục nào."
            visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs task on the worker thread and delivers its result or exception on the UI thread. A call
     * while busy is dropped, not queued; busy is set before submitting so a second call is refused
     * at once.
     */
    protected fun <T> job(task: () -> T, done: (T) -> Unit) {
        if (busy) return
        busy = true
        work.execute {
            try {
                val result = task()
                runOnUiThread {
                    // After destruction busy stays true and neither done nor the picker replay
                    // runs.
                    if (alive) {
                        busy = false
                        done(result)
                        drainPicker()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (alive) {
                        busy = false
                        // Resolves to this class's error(Exception), which shows a dialog, rather
                        // than the Kotlin standard error function.
                        error(e)
                        drainPicker()
                    }
                }
            }
        }
    }

    /**
     * Always logs; shows a dialog only while the activity is alive and not finishing, with a
     * fallback text when the exception has no message.
     */
    protected fun error(e: Exception) {
        Log.e("kPlayer", "Music operation failed", e)
        if (alive && !isFinishing) AlertDialog.Builder(this).setMessage(e.message ?: "Không hoàn tất được thao tác.").setPositiveButton("OK", null).show()
    }

    /**
     * Shows a cancellable progress dialog and scans on the worker thread in one of three modes: a
     * plain scan of folder or files that stores nothing, a quick rescan of the library, or an
     * index that scans the configured root and saves it to the database. The last two run under
     * the shared lock.
     */
    protected fun scan(
        folder: DocumentFile?,
        files: List<DocumentFile>? = null,
        index: Boolean = false,
        onCancelled: () -> Unit = {},
        quickRescan: Boolean = false,
        done: (List<Track>) -> Unit
    ) {
        if (busy) return
        val cancel = AtomicBoolean(false)
        // If the dialog cannot be built or shown, the error is reported before busy is set, so
        // nothing stays blocked.
        val (content, dialog) = try {
            val view = layoutInflater.inflate(R.layout.scan_progress, null)
            view to MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_ScanDialog)
                .setTitle("Quét nhạc")
                .setView(view)
                .setNegativeButton("Hủy") { _, _ -> cancel.set(true) }
                .create().apply {
                    // Touches outside do not dismiss it; both back-cancel and the negative button
                    // only set the flag that the scan code reads.
                    setCanceledOnTouchOutside(false)
                    setOnCancelListener { cancel.set(true) }
                    show()
                }
        } catch (e: Exception) {
            error(e)
            return
        }
        val bar = content.findViewById<ProgressBar>(R.id.scan_bar)
        val name = content.findViewById<TextView>(R.id.scan_name)
        val count = content.findViewById<TextView>(R.id.scan_count)
        // State is recorded only after the dialog is showing, so onDestroy can cancel and dismiss
        // it.
        busy = true
        cancellation = cancel
        progressDialog = dialog
        bar.isIndeterminate = true
        name.text = getString(R.string.library_scan_preparing)
        work.execute {
            try {
                // Callable from the worker; posts to the UI thread. For example report(3, 10,
                // "a.mp3") shows 3 of 10 and "3 / 10"; a total of 0 makes the bar indeterminate
                // with a blank count, and max never drops below 1.
                val report = { current: Int, total: Int, file: String ->
                    runOnUiThread {
                        if (alive && dialog.isShowing) {
                            name.text = file
                            bar.isIndeterminate = total == 0
                            bar.max = total.coerceAtLeast(1)
                            bar.progress = current
                            count.text = if (total > 0) "$current / $total" else ""
                        }
                    }
                }
                val result = if (!quickRescan && !index) {
                    storage.scan(folder, files, cancel, report)
                } else {
                    // The lock lives in the companion object, so rescans and indexes never overlap
                    // across all instances of this class in the process; plain scans skip it.
                    synchronized(libraryScanLock) {
                        // Checked after acquiring the lock because waiting for another scan may
                        // outlast a cancel.
                        if (cancel.get()) throw CancellationException()
                        if (quickRescan) {
                            storage.rescanLibrary(cancel, report)
                        } else {
                            val targetUri = storage.rootUri
                            val configuredRoot = storage.root()
                            // A null folder means the configured root; a different folder fails
                            // instead of being indexed under the configured root.
                            if (folder != null && folder.uri != configuredRoot.uri) {
                                throw IOException("Thư mục thư viện đã thay đổi.")
                            }
                            val current = storage.scan(configuredRoot, files, cancel, report)
                            if (cancel.get()) throw CancellationException()
                            // rootUri is read again after scanning; if it changed meanwhile, the
                            // result is discarded rather than saved under targetUri.
                            if (storage.rootUri != targetUri) {
                                throw IOException("Thư mục thư viện đã thay đổi.")
                            }
                            // Once saving begins the cancel button and back-cancel are turned off;
                            // the flag is not checked again after this point.
                            runOnUiThread {
                                if (alive) {
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                                    dialog.setCancelable(false)
                                    name.text = "Đang lưu thư viện"
                                }
                            }
                            // The database is opened for this one save and closed by use, even
                            // when replaceLibrary throws.
                            MusicDatabase(applicationContext).use { database -> database.replaceLibrary(targetUri, current) }
                            current
                        }
                    }
                }
                runOnUiThread {
                    if (alive) {
                        busy = false
                        dialog.dismiss()
                        progressDialog = null
                        cancellation = null
                        done(result)
                        drainPicker()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (alive) {
                        busy = false
                        dialog.dismiss()
                        progressDialog = null
                        cancellation = null
                        // CancellationException, thrown here when the flag is set, goes to
                        // onCancelled instead of an error dialog.
                        if (e is CancellationException) onCancelled() else error(e)
                        drainPicker()
                    }
                }
            }
        }
    }

    protected fun chooseLibrary() = pick(REQUEST_LIBRARY, true)
    protected fun openFiles() = pick(REQUEST_FILES, false)

    /**
     * Uses LegacyPathPicker where supported, starting the folder picker at the library root path
     * and filtering files to this SDK's audio extensions plus m3u and m3u8. Otherwise it falls
     * back to the system document pickers.
     */
    private fun pick(request: Int, folder: Boolean) {
        if (busy) return
        try {
            val intent = if (LegacyPathPicker.isSupported()) {
                if (folder) {
                    LegacyPathPicker.folderIntent(this, Uri.parse(storage.rootUri).path)
                } else {
                    LegacyPathPicker.fileIntent(this, extensions = (AudioFormats.extensions(Build.VERSION.SDK_INT) + setOf("m3u", "m3u8")).toTypedArray())
                }
            } else if (folder) {
                // The tree request asks for persistable read and write grants so the library
                // folder stays reachable later.
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            } else {
                // The system file picker accepts any type and allows multiple selection; only read
                // access is requested.
                Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addCategory(Intent.CATEGORY_OPENABLE).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            // Launch failures, such as no activity handling the intent, are reported through
            // error.
            startActivityForResult(intent, request)
        } catch (e: Exception) {
            error(e)
        }
    }

    override fun onActivityResult(request: Int, result: Int, intent: Intent?) {
        super.onActivityResult(request, result, intent)
        // Cancelled results and results without data are dropped.
        if (result != RESULT_OK || intent == null) return
        // While busy the result is stored and replayed by drainPicker once the running task ends.
        if (busy) {
            pendingPicker = Triple(request, result, intent)
            return
        }
        try {
            // The legacy picker returns a filesystem path, turned into a file Uri; otherwise the
            // intent's data Uri is used.
            val data = if (LegacyPathPicker.isSupported()) LegacyPathPicker.selectedPath(intent)?.let { Uri.fromFile(File(it)) } else intent.data
            when (request) {
                REQUEST_LIBRARY -> {
                    if (data == null) return
                    // Saves the choice and resolves the root on the worker, then stops playback
                    // and indexes the new root; finishing or cancelling both call
                    // onLibraryChanged.
                    job({
                        storage.choose(data, intent.flags)
                        storage.root()
                    }) { folder ->
                        PlaybackService.instance?.execute("stop", JSONObject())
                        scan(folder, index = true, onCancelled = { onLibraryChanged() }, done = { onLibraryChanged() })
                    }
                }
                REQUEST_FILES -> {
                    val uris = mutableListOf<Uri>()
                    // A multiple selection arrives in clipData; a single one falls back to data.
                    intent.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
                    if (uris.isEmpty() && data != null) uris.add(data)
                    uris.forEach { uri -> persistGrant(uri, intent.flags) }
                    importUris(uris)
                }
            }
        } catch (e: Exception) {
            error(e)
        }
    }

    /**
     * Only content Uris on KitKat or later whose flags include the persistable grant are kept;
     * just the read and write bits are passed on, and failures are swallowed by runCatching.
     */
    private fun persistGrant(uri: Uri, flags: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
            uri.scheme != ContentResolver.SCHEME_CONTENT ||
            flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION == 0
        ) return
        runCatching {
            contentResolver.takePersistableUriPermission(
                uri,
                flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            )
        }
    }

    /**
     * Resolves every Uri to a document on the worker, then routes audio files by name through a
     * plain scan and m3u or m3u8 files through playlist reading.
     */
    protected fun importUris(uris: List<Uri>) {
        // With no playlists, scanned audio is played directly and an empty result does nothing.
        fun open(lists: List<DocumentFile>, audio: List<Track>) {
            if (lists.isEmpty()) {
                if (audio.isNotEmpty()) play(QueueData(audio))
                return
            }
            // A single playlist with no loose audio keeps its queue; otherwise audio comes first,
            // then each playlist's tracks in order, so 2 files plus playlists of 3 and 4 tracks
            // give a queue of 9.
            job({ lists.map(storage::readPlaylist).let { imported ->
                if (imported.size == 1 && audio.isEmpty()) imported[0]
                else QueueData(audio + imported.flatMap { it.tracks })
            } }) { queue -> play(queue) }
        }
        job({ uris.map { storage.node(it.toString()) } }) { files ->
            val audio = files.filter { AudioFormats.isAudio(it.name.orEmpty(), Build.VERSION.SDK_INT) }
            val lists = files.filter { MusicStorage.extension(it.name.orEmpty()) in listOf("m3u", "m3u8") }
            // scan clears busy before calling done, so the job inside open can start; cancelling
            // uses the default no-op and plays nothing.
            if (audio.isNotEmpty()) scan(null, audio) { scanned -> open(lists, scanned) }
            else open(lists, emptyList())
        }
    }

    /**
     * Removes tracks the database marks as disliked, then hands the queue to PlayerHub; returns
     * false after showing an error when the lookup fails or nothing is left to play.
     */
    protected open fun play(queue: QueueData): Boolean {
        val data = try {
            MusicDatabase(this).use { database -> queue.withoutDisliked(database.disliked()) }
        } catch (e: Exception) {
            error(e)
            return false
        }
        if (data.tracks.isEmpty()) {
            error(IllegalStateException("Không có bài hát để phát."))
            return false
        }
        PlayerHub.load(this, data)
        return true
    }

    /**
     * alive is cleared first so callbacks already posted skip their work; then the scan is
     * cancelled, its dialog dismissed and the worker interrupted, with queued tasks discarded.
     */
    override fun onDestroy() {
        alive = false
        cancellation?.set(true)
        progressDialog?.dismiss()
        work.shutdownNow()
        super.onDestroy()
    }

    /**
     * Subclass hook, called after a library index either finishes or is cancelled.
     */
    protected open fun onLibraryChanged() {}

    companion object {
        /**
         * Request codes tell onActivityResult which picker produced the result.
         */
        const val REQUEST_LIBRARY = 61
        const val REQUEST_FILES = 63
        private val libraryScanLock = Any()
    }
}
