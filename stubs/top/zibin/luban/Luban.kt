/*
 * Stand-in for Luban (not served by any package registry here): the members this project calls.
 * get() writes a smaller JPEG copy of each image to the cache dir; files under 100 KB come back
 * unchanged.
 */
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Luban private constructor(private val context: Context) {

    companion object {
        private const val IGNORE_SIZE = 100 * 1024L
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60

        fun with(context: Context): Luban = Luban(context)
    }

    private val files = mutableListOf<File>()

    fun load(path: String): Luban = apply { files.add(File(path)) }

    fun load(file: File): Luban = apply { files.add(file) }

    @JvmName("loadPaths")
    fun load(paths: List<String>): Luban = apply { paths.forEach { files.add(File(it)) } }

    @JvmName("loadFiles")
    fun load(list: List<File>): Luban = apply { files.addAll(list) }

    @Throws(IOException::class)
    fun get(): List<File> = files.map { compress(it) }

    private fun compress(source: File): File {
        if (source.length() < IGNORE_SIZE) return source
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image: ${source.path}")
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) sampleSize *= 2
        // Unlike Luban, which turns a JPEG by its EXIF orientation before compressing, this stub
        // writes the decoded pixels unrotated.
        val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IOException("cannot decode ${source.path}")
        val dir = File(context.cacheDir, "luban_disk_cache").apply { mkdirs() }
        val target = File(dir, "${System.nanoTime()}.jpg")
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return target
    }
}
