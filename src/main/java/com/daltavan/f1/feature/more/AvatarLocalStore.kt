/*
 * Keeps one avatar image as a PNG in the app's internal files directory. The save function
 * overwrites it, load decodes it or returns null, and clear deletes it.
 */
package com.daltavan.f1.feature.more

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object AvatarLocalStore {

    private const val FILE_NAME = "personal_avatar.png"

    fun load(context: Context): Bitmap? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return null
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    fun save(context: Context, bitmap: Bitmap): Boolean =
        runCatching {
            FileOutputStream(File(context.filesDir, FILE_NAME)).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
        }.isSuccess

    fun clear(context: Context): Boolean {
        val file = File(context.filesDir, FILE_NAME)
        // A file that is already missing counts as cleared, so this returns true.
        return if (file.exists()) file.delete() else true
    }
}
