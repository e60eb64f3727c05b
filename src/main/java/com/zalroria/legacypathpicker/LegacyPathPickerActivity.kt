/*
 * An Android activity for browsing the device's file system by path and returning one chosen file
 * or folder to the caller. onCreate reads the mode, the extension filter and the starting path,
 * taking saved state before the intent, and onResume checks storage permissions and lists the
 * current folder. All disk work goes through runStorageTask, which runs it on one background
 * thread and applies the result on the UI thread only if no newer request or back press has
 * replaced it. Successful listings update current and push the previous folder onto history, which
 * back navigation pops. finishWith checks the choice again on disk before returning RESULT_OK.
 */
package com.zalroria.legacypathpicker

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

class LegacyPathPickerActivity : AppCompatActivity() {
    /**
     * sortName is the name lowercased with Locale.ROOT, so ordering ignores case and does not
     * depend on the device language.
     */
    private data class Entry(
        val file: File,
        val directory: Boolean,
        val sortName: String,
    )

    /**
     * One background read of a folder. With the fallback, folder can differ from the folder that
     * was requested.
     */
    private data class DirectoryListing(
        val folder: File,
        val entries: List<Entry>,
        val writable: Boolean,
    )

    /**
     * Set in onCreate before any view reads it, and afterwards replaced only by a successful
     * listing.
     */
    private lateinit var current: File

    private lateinit var list: ListView
    private lateinit var heading: TextView
    private lateinit var upButton: Button
    private lateinit var locationsButton: Button
    private lateinit var pathButton: Button
    private lateinit var createFolderButton: Button
    private lateinit var selectButton: FloatingActionButton
    private lateinit var status: TextView
    private lateinit var permissionNotice: TextView
    private lateinit var appSettings: Button

    /**
     * In folder mode files are left out of listings and the select button is shown.
     */
    private var chooseFolder = false
    private var entries = emptyList<Entry>()
    /**
     * Stack of folders shown earlier. Back pops the last one, and it is kept across saved instance
     * state as absolute paths.
     */
    private val history = ArrayList<File>()
    /**
     * While true, runStorageTask drops new requests and list clicks are ignored.
     */
    private var loading = false
    /**
     * Stays false until a listing succeeds. Selecting and creating folders depend on it.
     */
    private var currentReadable = false
    private var currentWritable = false
    private var writePermissionGranted = false
    /**
     * Each task keeps the value it incremented. Raising this number makes any pending result be
     * ignored.
     */
    private var requestId = 0
    /**
     * One thread, so storage tasks run one at a time in the order they were submitted.
     */
    private val storageWorker = Executors.newSingleThreadExecutor()
    private var storageTask: Future<*>? = null
    private var closed = false
    /**
     * Only the first onResume may fall back to other storage roots.
     */
    private var firstLoad = true
    /**
     * Empty means every regular file is listed.
     */
    private var allowedExtensions = emptySet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that any finish before a choice reports a cancel.
        setResult(RESULT_CANCELED)
        chooseFolder = intent.getStringExtra(LegacyPathPicker.EXTRA_MODE) == LegacyPathPicker.MODE_FOLDER
        // Example: [" .PDF", "txt", ""] becomes {"pdf", "txt"}.
        allowedExtensions = intent.getStringArrayExtra(LegacyPathPicker.EXTRA_EXTENSIONS)
            ?.map { it.trim().removePrefix(".").lowercase(Locale.ROOT) }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
        val path = savedInstanceState?.getString("currentPath")
            ?: intent.getStringExtra(LegacyPathPicker.EXTRA_INITIAL_PATH)
        // A missing or blank path starts at the primary external storage directory.
        current = if (path.isNullOrBlank()) Environment.getExternalStorageDirectory() else File(path)
        savedInstanceState?.getStringArrayList("history")?.forEach { history += File(it) }
        createLayout()
    }

    override fun onResume() {
        super.onResume()
        // The read permission picks the notice text. The notice and the settings button are hidden
        // only when both read and write are granted.
        val readMissing = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        writePermissionGranted =
            checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        permissionNotice.text = getString(
            if (readMissing) R.string.lpp_storage_permission_required
            else R.string.lpp_storage_write_required,
        )
        permissionNotice.visibility = if (!readMissing && writePermissionGranted) {
            View.GONE
        } else {
            View.VISIBLE
        }
        appSettings.visibility = permissionNotice.visibility
        // Later resumes reload the same folder without jumping to another root. remember=false
        // keeps a reload from adding a history entry.
        val reloadFallback = firstLoad
        firstLoad = false
        loadDirectory(current, remember = false, allowFallback = reloadFallback)
    }

    private fun createLayout() {
        setContentView(R.layout.lpp_activity_picker)

        heading = findViewById(R.id.lpp_path)
        heading.text = current.absolutePath
        findViewById<Button>(R.id.lpp_exit).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        upButton = findViewById(R.id.lpp_up)
        // At the root parentFile is null, so the click does nothing.
        upButton.setOnClickListener { current.parentFile?.let { loadDirectory(it) } }
        locationsButton = findViewById(R.id.lpp_locations)
        locationsButton.setOnClickListener { showStorageLocations() }
        pathButton = findViewById(R.id.lpp_open_path)
        pathButton.setOnClickListener { showPathDialog() }
        createFolderButton = findViewById(R.id.lpp_create_folder)
        createFolderButton.setOnClickListener { showCreateFolderDialog() }
        selectButton = findViewById(R.id.lpp_select)
        selectButton.visibility = if (chooseFolder) View.VISIBLE else View.GONE
        selectButton.setOnClickListener { finishWith(current) }
        permissionNotice = findViewById(R.id.lpp_permission_notice)
        appSettings = findViewById(R.id.lpp_app_settings)
        appSettings.setOnClickListener {
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    ),
                )
            }
        }

        status = findViewById(R.id.lpp_status)
        list = findViewById(R.id.lpp_entries)
        // In file mode the select button is hidden, and the list's bottom padding is set to zero.
        if (!chooseFolder) list.setPadding(
            list.paddingLeft,
            list.paddingTop,
            list.paddingRight,
            0,
        )
        // The position indexes entries directly, because the adapter is built from entries in the
        // same order. Folders open at once, while a file needs a one-item confirmation dialog.
        list.setOnItemClickListener { _, _, position, _ ->
            if (loading) return@setOnItemClickListener
            val entry = entries.getOrNull(position) ?: return@setOnItemClickListener
            if (entry.directory) loadDirectory(entry.file) else {
                AlertDialog.Builder(this)
                    .setItems(arrayOf(getString(R.string.lpp_open))) { _, _ ->
                        finishWith(entry.file)
                    }
                    .show()
            }
        }
    }

    // Only file system work, so it must run on a background thread: listFiles and canRead can be
    // slow on damaged or slow external storage.
    private fun readDirectory(folder: File): DirectoryListing? {
        // These interrupt checks let cancel(true) stop a long listing. Its result is ignored
        // anyway, because the canceller also raised requestId.
        if (Thread.currentThread().isInterrupted) return null
        // Relative paths are rejected. For example, typing "Download" in the path dialog gives
        // null and an error.
        if (!folder.isAbsolute || !folder.isDirectory || !folder.canRead()) return null
        val children = folder.listFiles() ?: return null
        val result = ArrayList<Entry>()
        for (file in children) {
            if (Thread.currentThread().isInterrupted) return null
            val directory = file.isDirectory
            // Checks run in order: folder mode drops every file, then the extension filter
            // applies, then anything that is not a regular file is dropped. With {"pdf"},
            // "Report.PDF" is kept, and "a.tar.gz" is judged by "gz".
            if (!directory) {
                if (chooseFolder) continue
                if (allowedExtensions.isNotEmpty() &&
                    file.extension.lowercase(Locale.ROOT) !in allowedExtensions
                ) continue
                if (!file.isFile) continue
            }
            result += Entry(file, directory, file.name.lowercase(Locale.ROOT))
        }
        // !directory is false for folders, so folders sort first, then everything sorts by
        // lowercase name.
        return DirectoryListing(folder, result.sortedWith(compareBy({ !it.directory }, { it.sortName })), folder.canWrite())
    }

    private fun loadDirectory(folder: File, remember: Boolean = true, allowFallback: Boolean = false) {
        runStorageTask(
            work = {
                readDirectory(folder)
                    ?: if (allowFallback) storageCandidates().asSequence().mapNotNull(::readDirectory).firstOrNull() else null
            },
        ) { outcome ->
            val listing = outcome.getOrNull()
            // Both an exception and a null listing end here. current, history and the list stay as
            // they were.
            if (listing == null) {
                showError(getString(R.string.lpp_storage_folder_unreadable, folder.absolutePath))
                return@runStorageTask
            }
            // Only a real change of folder is recorded. Reloads and back navigation pass
            // remember=false.
            if (remember && listing.folder.absolutePath != current.absolutePath) {
                history += current
            }
            current = listing.folder
            currentReadable = true
            currentWritable = listing.writable
            entries = listing.entries
            heading.text = current.absolutePath
            list.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                entries.map { if (it.directory) "📁 ${it.file.name}" else it.file.name },
            )
            list.setSelection(0)
            // setLoading(false) ran before this with the old currentReadable, so these buttons are
            // enabled again now that the folder is known to be readable.
            upButton.isEnabled = current.parentFile != null
            selectButton.isEnabled = chooseFolder
            createFolderButton.isEnabled = true
            // setLoading(false) hid the status line, and it is shown again only for an empty
            // folder.
            if (entries.isEmpty()) {
                status.text = getString(R.string.lpp_storage_empty_folder)
                status.visibility = View.VISIBLE
            }
        }
    }

    private fun <T> runStorageTask(
        work: () -> T,
        loadingText: Int = R.string.lpp_storage_loading,
        complete: (Result<T>) -> Unit,
    ) {
        // Requests made while busy or after destroy are dropped silently, not queued.
        if (loading || closed) return
        val id = ++requestId
        setLoading(true, loadingText)
        storageTask = storageWorker.submit {
            // Exceptions become a failed Result, so complete always gets an outcome.
            val outcome = runCatching(work)
            runOnUiThread {
                // The result is dropped after destroy, while finishing, or once a back press,
                // destroy or newer request has changed requestId.
                if (closed || isFinishing || id != requestId) return@runOnUiThread
                setLoading(false)
                complete(outcome)
            }
        }
    }

    private fun setLoading(value: Boolean, loadingText: Int = R.string.lpp_storage_loading) {
        loading = value
        // While loading, every control is disabled. Afterwards, up needs a parent folder, and
        // select and create need a readable current folder.
        upButton.isEnabled = !value && current.parentFile != null
        locationsButton.isEnabled = !value
        pathButton.isEnabled = !value
        appSettings.isEnabled = !value
        selectButton.isEnabled = !value && currentReadable
        createFolderButton.isEnabled = !value && currentReadable
        list.isEnabled = !value
        status.text = if (value) getString(loadingText) else ""
        status.visibility = if (value) View.VISIBLE else View.GONE
    }

    // The final choice checks that the path is still readable, on the worker so the UI thread
    // never touches external storage.
    private fun finishWith(file: File) {
        runStorageTask(
            work = {
                if (chooseFolder) file.isDirectory && file.canRead() && file.list() != null
                else file.isFile && file.canRead()
            },
        ) { valid ->
            if (valid.getOrNull() == true) {
                // The caller gets the path both as a file Uri and as the absolute path extra.
                setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)).putExtra(LegacyPathPicker.EXTRA_SELECTED_PATH, file.absolutePath))
                finish()
            } else {
                val messageId = if (chooseFolder) {
                    R.string.lpp_storage_folder_unreadable
                } else {
                    R.string.lpp_storage_file_unreadable
                }
                showError(getString(messageId, file.absolutePath))
            }
        }
    }

    /**
     * Candidates are the primary storage, each SECONDARY_STORAGE entry split on the path
     * separator, then the fixed roots. distinct compares strings, so the same folder reached
     * through two different paths stays twice.
     */
    private fun storageCandidates(): List<File> = buildList {
        add(Environment.getExternalStorageDirectory().absolutePath)
        System.getenv("SECONDARY_STORAGE")?.split(File.pathSeparatorChar)
            ?.filter { it.isNotBlank() }?.let { addAll(it) }
        addAll(listOf("/storage", "/mnt", "/sdcard"))
    }.distinct().map(::File)

    private fun showStorageLocations() {
        runStorageTask({
            // Only existing, readable folders are offered. If there are none, an error naming the
            // current folder is shown.
            storageCandidates().filter { it.isDirectory && it.canRead() }
        }) { locations ->
            val available = locations.getOrNull().orEmpty()
            if (available.isEmpty()) {
                showError(getString(R.string.lpp_storage_folder_unreadable, current.absolutePath))
            } else {
                AlertDialog.Builder(this)
                    .setTitle(R.string.lpp_storage_locations)
                    .setItems(available.map { it.absolutePath }.toTypedArray()) { _, which ->
                        loadDirectory(available[which])
                    }
                    .setNegativeButton(R.string.lpp_cancel, null)
                    .show()
            }
        }
    }

    private fun showPathDialog() {
        val input = EditText(this).apply {
            setSingleLine()
            setText(current.absolutePath)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lpp_storage_open_path)
            .setView(input)
            .setNegativeButton(R.string.lpp_cancel, null)
            .setPositiveButton(R.string.lpp_open, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Only trimmed here. readDirectory rejects relative or unreadable input and
                // reports it through showError.
                val folder = File(input.text.toString().trim())
                dialog.dismiss()
                loadDirectory(folder)
            }
        }
        dialog.show()
    }

    private fun showCreateFolderDialog() {
        // Busy or unreadable states return silently. Missing write permission and a read-only
        // folder, as found by the last listing, each show an error.
        if (loading || !currentReadable) return
        if (!writePermissionGranted) {
            showError(getString(R.string.lpp_storage_write_required))
            return
        }
        if (!currentWritable) {
            showError(getString(R.string.lpp_folder_readonly, current.absolutePath))
            return
        }
        // Captured now, so the folder is created in the folder shown when the dialog opened even
        // if current changes later.
        val parent = current
        val input = EditText(this).apply {
            setSingleLine()
            hint = getString(R.string.lpp_folder_name)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lpp_create_folder)
            .setView(input)
            .setNegativeButton(R.string.lpp_cancel, null)
            .setPositiveButton(R.string.lpp_create, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text.toString().trim()
                // Folder names are entries in the current directory, not paths.
                if (name.isEmpty() || name == "." || name == ".." ||
                    name.any { it == '/' || it == '\\' || it.code < 32 }
                ) {
                    // For example, "a/b", "..", or a name containing a tab is rejected, and the
                    // dialog stays open.
                    input.error = getString(R.string.lpp_folder_name_invalid)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // Each check throws with a user-facing message, which the completion shows as the
                // error.
                runStorageTask(
                    loadingText = R.string.lpp_creating_folder,
                    work = {
                        // Re-check on disk on the worker thread; state shown in the UI may be stale.
                        val target = parent.canonicalFile
                        if (!target.isDirectory || !target.canWrite()) {
                            throw IllegalStateException(getString(R.string.lpp_folder_readonly, parent.absolutePath))
                        }
                        val child = File(target, name)
                        if (child.exists()) {
                            throw IllegalStateException(getString(R.string.lpp_folder_exists))
                        }
                        if (child.canonicalFile.parentFile != target) {
                            throw IllegalStateException(getString(R.string.lpp_folder_name_invalid))
                        }
                        if (!child.mkdir()) {
                            throw IllegalStateException(getString(R.string.lpp_folder_create_failed, child.absolutePath))
                        }
                        child
                    },
                ) { created ->
                    val folder = created.getOrNull()
                    // A failure without a message falls back to the generic create-failed text
                    // with the typed name.
                    if (folder == null) {
                        val error = created.exceptionOrNull()
                        showError(error?.message ?: getString(R.string.lpp_folder_create_failed, name))
                    } else {
                        Toast.makeText(this, getString(R.string.lpp_folder_created, name), Toast.LENGTH_SHORT).show()
                        // Opens the new folder with remember on, so back returns to its parent.
                        loadDirectory(folder)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * The message stays in the status line until the next setLoading, and it is also shown as a
     * long toast.
     */
    private fun showError(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("currentPath", current.absolutePath)
        outState.putStringArrayList("history", ArrayList(history.map { it.absolutePath }))
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Uses the legacy back API on Android below 5.0")
    override fun onBackPressed() {
        // Back while loading raises requestId so the result is ignored, interrupts the worker and
        // re-enables the controls. If no folder was ever read, the activity closes.
        if (loading) {
            requestId++
            storageTask?.cancel(true)
            setLoading(false)
            if (!currentReadable) finish()
        } else if (history.isNotEmpty()) {
            // remember=false, so going back does not push the folder being left.
            loadDirectory(history.removeAt(history.lastIndex), remember = false)
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        // closed and the raised requestId stop pending callbacks. shutdownNow also interrupts any
        // running listing.
        closed = true
        requestId++
        storageTask?.cancel(true)
        storageWorker.shutdownNow()
        super.onDestroy()
    }
}
