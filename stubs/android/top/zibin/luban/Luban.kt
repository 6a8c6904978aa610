/*
 * Stand-in for Luban (top.zibin.luban), which no registry here serves: written from this app's
 * calls only. A file of up to ignoreBy KB is kept; a larger image is scaled down to a JPEG.
 */
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Luban private constructor(private val context: Context) {
    private var ignoreKb = 100
    private var targetDir: String? = null

    fun ignoreBy(kb: Int) = apply { ignoreKb = kb }

    fun setTargetDir(dir: String) = apply { targetDir = dir }

    @Throws(IOException::class)
    fun get(path: String): File {
        val file = File(path)
        if (file.length() <= ignoreKb * 1024L) return file
        // Halves each side, as often as needed to bring the longer side to 1280 pixels or less.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("not an image: $path")
        val out = File(targetDir ?: context.cacheDir.path, "${System.currentTimeMillis()}_${file.nameWithoutExtension}.jpg")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        return out
    }

    companion object {
        fun with(context: Context) = Luban(context)
    }
}
