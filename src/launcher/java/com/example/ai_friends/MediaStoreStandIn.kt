// Stand-in for the device's media provider (MediaStore), which Robolectric, the Android host here,
// does not have: each inserted item is a file under external storage at its RELATIVE_PATH and
// DISPLAY_NAME, written through openFile and found again through the DATA column.
package com.example.ai_friends

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val folder = File(Environment.getExternalStorageDirectory(), values!!.getAsString(MediaColumns.RELATIVE_PATH))
        folder.mkdirs()
        files += File(folder, values.getAsString(MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    private fun file(uri: Uri) = files[ContentUris.parseId(uri).toInt() - 1]
}
