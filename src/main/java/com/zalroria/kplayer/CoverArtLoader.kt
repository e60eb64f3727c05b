/*
 * Loads embedded cover art from media URIs on one background thread, shrinks it so its longer side
 * is at most a target size, and hands the result back on the main thread. Each load call bumps a
 * generation counter and cancels the running task, so only the newest request's callback fires.
 * Decoded covers, including misses stored as null, sit in a memory cache weighed by bitmap bytes.
 * After close, later loads do nothing and pending deliveries are dropped.
 */
package com.zalroria.kplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.Executors
import java.util.concurrent.Future

class CoverArtLoader(context: Context, targetPixels: Int) {
    /**
     * Wraps a nullable bitmap so a cover with no art can still be cached, which stops the file
     * being read again.
     */
    private class Cover(val bitmap: Bitmap?)

    private val context = context.applicationContext
    /**
     * Any requested size is clamped, so 100 becomes 180 and 2000 becomes 720.
     */
    private val target = targetPixels.coerceIn(180, 720)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Capacity is 4 MiB counted in bitmap bytes, and a null cover weighs 1 so misses cost almost
     * nothing.
     */
    private val cache = object : LruCache<String, Cover>(4 shl 20) {
        override fun sizeOf(key: String, value: Cover): Int = value.bitmap?.byteCount ?: 1
    }
    private var task: Future<*>? = null
    private var generation = 0
    private var closed = false

    fun load(uri: String?, onLoaded: (Bitmap?) -> Unit) {
        if (closed) return
        // Bumping the counter before any early return means a stale task that already posted its
        // result is still ignored.
        val current = ++generation
        task?.cancel(true)
        if (uri == null) {
            onLoaded(null)
            return
        }
        // A cache hit is delivered at once on the calling thread, with no task started.
        cache.get(uri)?.let { onLoaded(it.bitmap); return }
        task = worker.submit {
            val loaded = Cover(read(uri))
            // cancel(true) interrupts the worker, and an interrupted read is neither cached nor
            // delivered.
            if (Thread.currentThread().isInterrupted) return@submit
            cache.put(uri, loaded)
            // Only deliver if no newer request was made in the meantime.
            main.post { if (!closed && generation == current) onLoaded(loaded.bitmap) }
        }
    }

    private fun read(uri: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse(uri))
            val bytes = retriever.embeddedPicture ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val origin = maxOf(bounds.outWidth, bounds.outHeight)
            if (origin <= 0) return null
            var sample = 1
            // Halves until one more halving would fall below target: origin 1500 and target 360
            // give sample 2 (750 ≥ 360), then 4 (375 ≥ 360), then stop (187 < 360).
            while (origin / sample / 2 >= target) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
            ) ?: return null
            // With sample 4 the longest side is about 375, so scale 0.96 gives an exact 360, while
            // an image already within target is returned unscaled.
            val scale = target.toFloat() / maxOf(decoded.width, decoded.height)
            if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } catch (e: Exception) { null } finally { retriever.release() }
    }

    /**
     * The flag and generation bump stop callbacks from tasks that cannot be interrupted in time,
     * and removing the handler's callbacks drops results already queued.
     */
    fun close() {
        closed = true
        generation += 1
        task?.cancel(true)
        worker.shutdownNow()
        main.removeCallbacksAndMessages(null)
        cache.evictAll()
    }
}
