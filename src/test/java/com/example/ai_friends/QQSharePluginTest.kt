/*
 * Covers the QQ share channel. QQ is installed for every test, and sharedToQQ takes the next
 * started activity and checks it is addressed to QQ's package. The tests read the extras QQ
 * receives for text, webpage and image shares. They also check how images outside public Pictures
 * are copied there first, and what the chooser fallback holds when a share fails.
 */
package com.example.ai_friends

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Sharing to QQ. */
@RunWith(RobolectricTestRunner::class)
class QQSharePluginTest {
    private val main = start().get()
    private val channel = "com.ai_friends/qq_share"

    /**
     * Runs for every test, because each share first checks that QQ is installed; shareNeedsQQ
     * deletes the package again.
     */
    init {
        install("com.tencent.mobileqq")
    }

    /**
     * Calling this also takes the intent off Robolectric's list, so the next nextStartedActivity
     * returns whatever was started after it.
     */
    private fun sharedToQQ(): Intent = shadowOf(main).nextStartedActivity.also {
        assertEquals("com.tencent.mobileqq", it.`package`)
    }

    @Test
    fun shareTextHandsTheTextToQQ() {
        assertEquals(true, main.send(channel, "shareText", mapOf("text" to "你好")).value)
        val extras = sharedToQQ().extras!!
        // The test expects req_type 1 for text, and 5 for an image in the image test.
        assertEquals(1, extras.getInt("req_type"))
        assertEquals("你好", extras.getString("title"))
        assertEquals("你好", extras.getString("summary"))
    }

    @Test
    fun shareWebpageHandsThePageAndItsThumbnailToQQ() {
        val thumb = File(main.cacheDir, "thumb.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val page = mapOf("url" to "https://example.com/a", "title" to "T", "description" to "D", "thumbImagePath" to thumb.path)
        assertEquals(true, main.send(channel, "shareWebpage", page).value)
        val extras = sharedToQQ().extras!!
        assertEquals("https://example.com/a", extras.getString("targetUrl"))
        assertEquals("T", extras.getString("title"))
        assertEquals("D", extras.getString("summary"))
        // The thumbnail is passed on as its local path, not as a URL.
        assertEquals(thumb.path, extras.getString("imageUrl"))
    }

    @Test
    fun shareWebpageRefusesAMissingOrNonWebUrl() {
        assertEquals("INVALID_ARGS", main.send(channel, "shareWebpage", mapOf("url" to "")).code)
        // An empty URL gives INVALID_ARGS, while a present URL with a scheme other than http or
        // https gives INVALID_URL.
        assertEquals("INVALID_URL", main.send(channel, "shareWebpage", mapOf("url" to "ftp://example.com")).code)
    }

    @Test
    fun shareImageCopiesAPrivateFileToPicturesAndHandsQQTheCopy() {
        // A file in the cache folder counts as private, so QQ must receive a copy under public
        // Pictures with the same bytes.
        val image = File(main.cacheDir, "work.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        assertEquals(true, main.send(channel, "shareImage", mapOf("imagePath" to image.path)).value)
        val shared = File(sharedToQQ().extras!!.getString("imageLocalUrl")!!)
        assertNotEquals(image, shared)
        // start() sets the public folders to lie in external storage, which is where the media
        // provider writes inserted items.
        assertTrue(shared.path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path))
        assertArrayEquals(image.readBytes(), shared.readBytes())
    }

    @Test
    fun shareImageHandsQQAPictureInPlace() {
        // A file already under public Pictures is handed over at its own path, with no copy.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val image = File(pictures, "photo.jpg").apply { writeBytes(byteArrayOf(1)) }
        assertEquals(true, main.send(channel, "shareImage", mapOf("imagePath" to image.path, "title" to "T")).value)
        val extras = sharedToQQ().extras!!
        assertEquals(image.path, extras.getString("imageLocalUrl"))
        assertEquals(5, extras.getInt("req_type"))
        assertEquals("T", extras.getString("title"))
    }

    @Test
    fun shareNeedsQQ() {
        shadowOf(main.packageManager).deletePackage("com.tencent.mobileqq")
        assertEquals("NOT_INSTALLED", main.send(channel, "shareText", mapOf("text" to "hi")).code)
    }

    @Test
    fun aFailedShareFallsBackToAChooser() {
        main.send(channel, "shareText", mapOf("text" to "hi"))
        sharedToQQ()
        // Failing the share through QQ's listener must start a chooser whose inner intent names no
        // package and carries the text.
        Tencent.lastListener!!.onError(UiError("failed"))
        val general = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, general.action)
        @Suppress("DEPRECATION")
        val anyApp = general.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertNull(anyApp.`package`)
        assertEquals("hi", anyApp.getStringExtra(Intent.EXTRA_TEXT))

        val qqShare = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.ShareActivity")
        // With a QQ activity now accepting image sends, the image share's fallback must name QQ's
        // package and carry a FileProvider URI under the "pictures" root.
        addActivity(qqShare, IntentFilter(Intent.ACTION_SEND, "image/*"))
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        val image = File(pictures, "photo.jpg").apply { writeBytes(byteArrayOf(1)) }
        main.send(channel, "shareImage", mapOf("imagePath" to image.path))
        sharedToQQ()
        Tencent.lastListener!!.onError(UiError("failed"))
        @Suppress("DEPRECATION")
        val toQQ = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tencent.mobileqq", toQQ.`package`)
        @Suppress("DEPRECATION")
        assertEquals(
            "content://com.example.ai_friends.fileprovider/pictures/photo.jpg",
            toQQ.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString(),
        )
    }
}
