/*
 * Opens files into the queue through MainActivity's intents and drops: first a VIEW of one file,
 * then a SEND of an .m3u, then a drag of two files onto the content view, then a SEND whose clip
 * mixes text with a file. After each step the queue helper polls until the titles match, since
 * loading runs through the looper and services.
 */
package com.zalroria.kplayer

import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import android.view.DragEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.DragEventBuilder
import java.io.File

/** Job 4: a VIEW intent, a SEND of an .m3u and a drop of two files each become the playing queue. */
@RunWith(RobolectricTestRunner::class)
class OpenFilesTest {
    private fun queue(vararg titles: String): QueueData {
        // This tries up to 100 rounds of settling and running services before the assertion, so a
        // slow load does not fail early.
        repeat(100) { if (PlayerHub.queue.tracks.map { it.title } != titles.toList()) { TestKit.settle(5); TestKit.runServices() } }
        assertEquals(titles.toList(), PlayerHub.queue.tracks.map { it.title })
        return PlayerHub.queue
    }

    @Test
    fun viewSendAndDropBecomeTheQueue() {
        TestKit.reset()
        val folder = TestKit.library("Rock/a.opus" to "A|X", "b.opus" to "B|Y")
        val list = File(folder, "mix.m3u").apply { writeText("#EXTM3U\nb.opus\nRock/a.opus\n") }
        MusicStorage(TestKit.app).choose(Uri.fromFile(folder), 0)
        val x = TestKit.opus(File(TestKit.app.cacheDir, "x.opus"), "Ex|Z")
        val y = TestKit.opus(File(TestKit.app.cacheDir, "y.opus"), "Why|Z")
        val started = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, x)).setup()
        queue("Ex")

        started.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(list)))
        // A sent playlist keeps its file name without the extension as the title and its file URI
        // as the source.
        assertEquals("mix" to Uri.fromFile(list).toString(), queue("B", "A").let { it.title to it.source })

        val content = started.get().findViewById<View>(android.R.id.content)
        val clip = ClipData.newRawUri("", x).apply { addItem(ClipData.Item(y)) }
        // The drag must start before the drop is sent, as the platform's own drags do.
        for (action in listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP))
            content.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipDescription(ClipDescription("", arrayOf("*/*"))).setClipData(clip).build())
        // Dropped files get the default title and no source.
        assertEquals("Now playing" to "", queue("Ex", "Why").let { it.title to it.source })

        // The clip's text item is skipped, and only the file x is queued.
        started.newIntent(Intent(Intent.ACTION_SEND).apply { clipData = ClipData.newPlainText("", "hi").apply { addItem(ClipData.Item(x)) } })
        queue("Ex")
    }
}
