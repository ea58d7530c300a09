/*
 * Drives the app's WeChat share channel under Robolectric and checks what the plugin hands to
 * WeChat. Each test sends a shareImage or shareWebpage call through main.send, with scene 0 for a
 * chat or 1 for the timeline. It then rebuilds the SDK request and media message from the extras
 * of the next activity the host activity started. Test images are PNGs written into the activity's
 * cache directory, sized and filled to land below or above the plugin's limits.
 */
package com.example.ai_friends

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

/** Sharing to WeChat through its SDK. */
@RunWith(RobolectricTestRunner::class)
class WechatSharePluginTest {
    private val main = start().get()
    /**
     * Calls are routed by this name, so it must equal the channel name the plugin sets its handler
     * on.
     */
    private val channel = "com.ai_friends/wechat_share"

    /**
     * JUnit builds a new instance for each test, so WeChat's package is installed again before
     * every test, including the one that deletes it.
     */
    init {
        install("com.tencent.mm")
    }

    /** A square of one colour, or of random colours in cells of [cell] by [cell] pixels. */
    private fun image(name: String, side: Int, noise: Boolean, cell: Int = 1): File {
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val colours = IntArray(side * side) { Random.nextInt() or (0xFF shl 24) }
        // Colours are forced opaque, and index (y / cell) * side + x / cell gives each
        // cell-by-cell block one colour: with side 1900 and cell 4, pixels (5, 9) and (7, 11) both
        // read colours[3801]. Noise keeps PNG from compressing, so the file grows with side.
        if (noise) bitmap.setPixels(IntArray(side * side) { colours[it / side / cell * side + it % side / cell] }, 0, side, 0, 0, side, side)
        else bitmap.eraseColor(0xFF3366CC.toInt())
        return File(main.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** What reached WeChat: the request that its entry activity was started with. */
    private fun reachedWeChat(): Pair<SendMessageToWX.Req, WXMediaMessage> {
        // Each read takes the intent off Robolectric's queue, so one share can be inspected only
        // once.
        val intent = shadowOf(main).nextStartedActivity
        // The SDK request names WeChat's component; an intent that only sets a package, or no
        // intent at all, fails here.
        assertEquals("com.tencent.mm", intent.component!!.packageName)
        val req = SendMessageToWX.Req().apply { fromBundle(intent.extras) }
        return req to WXMediaMessage.Builder.fromBundle(intent.extras)
    }

    @Test
    fun shareImageSendsASmallImageAsItIsToFriendsOrElseToWeChatsShareScreen() {
        val weChatShare = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
        // Gives the fallback an activity to resolve to: WeChat's share screen, taking ACTION_SEND
        // with any image type.
        addActivity(weChatShare, IntentFilter(Intent.ACTION_SEND, "image/*"))
        val png = image("small.png", 40, noise = false)
        assertEquals(true, main.send(channel, "shareImage", mapOf("imagePath" to png.path, "scene" to 0)).value)

        val (req, message) = reachedWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertArrayEquals(png.readBytes(), (message.mediaObject as WXImageObject).imageData)
        assertNotNull(message.thumbData)
        assertNull("WeChat is asked once", shadowOf(main).nextStartedActivity)

        // WeChat's SDK entry cannot be started, so the image goes to its share screen instead.
        shadowOf(main.application).checkActivities(true)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no registered activity resolves; only ShareImgUI is registered, so the SDK entry
        // fails and the plugin must fall back.
        assertEquals(true, main.send(channel, "shareImage", mapOf("imagePath" to png.path, "scene" to 0)).value)
        val send = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.tencent.mm", send.`package`)
        // The image goes out as a content URI of the app's file provider under its cache root, not
        // as a file path.
        @Suppress("DEPRECATION")
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.example.ai_friends.fileprovider/cache/"))
    }

    @Test
    fun shareImageCompressesAPhotoOver900KBForTheTimeline() {
        val photo = image("photo.png", 700, noise = true)
        // 700 by 700 random opaque pixels are 490,000 colours that PNG cannot shrink, which puts
        // the file above the 900KB threshold.
        assertTrue(photo.length() > 900 * 1024)
        assertEquals(true, main.send(channel, "shareImage", mapOf("imagePath" to photo.path, "scene" to 1)).value)

        val (req, message) = reachedWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        val sent = (message.mediaObject as WXImageObject).imageData
        assertTrue(sent.size < 1024 * 1024)
        assertEquals("image/jpeg", BitmapFactory.Options().apply { BitmapFactory.decodeByteArray(sent, 0, sent.size, this) }.outMimeType)

        // Only quality 50 brings this one under 900KB: that pass is sent, at the photo's full size.
        val large = image("large.png", 1900, noise = true, cell = 4)
        assertEquals(true, main.send(channel, "shareImage", mapOf("imagePath" to large.path, "scene" to 1)).value)
        val full = (reachedWeChat().second.mediaObject as WXImageObject).imageData
        assertEquals(1900, BitmapFactory.Options().apply { BitmapFactory.decodeByteArray(full, 0, full.size, this) }.outWidth)
    }

    @Test
    fun shareWebpageSendsThePageWithItsThumbnail() {
        val thumb = image("thumb.png", 300, noise = false)
        val page = mapOf("url" to "https://example.com/p", "title" to "T", "description" to "D", "thumbImagePath" to thumb.path, "scene" to 0)
        assertEquals(true, main.send(channel, "shareWebpage", page).value)

        val (req, message) = reachedWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals("https://example.com/p", (message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("T", message.title)
        assertEquals("D", message.description)
        assertNotNull(message.thumbData)
    }

    @Test
    fun shareRefusesWhatItCannotSend() {
        assertEquals("INVALID_ARGS", main.send(channel, "shareImage", mapOf("imagePath" to "")).code)
        assertEquals("INVALID_ARGS", main.send(channel, "shareWebpage", mapOf("url" to "")).code)
        assertEquals("FILE_NOT_FOUND", main.send(channel, "shareImage", mapOf("imagePath" to "${main.cacheDir}/none.png")).code)

        val huge = File(main.cacheDir, "huge.png")
        // setLength makes a file of 10,485,761 bytes, one over 10MiB, without writing content; it
        // gives FILE_TOO_LARGE, not INVALID_IMAGE, so size is checked before the bytes are
        // decoded.
        RandomAccessFile(huge, "rw").use { it.setLength(10L * 1024 * 1024 + 1) }
        assertEquals("FILE_TOO_LARGE", main.send(channel, "shareImage", mapOf("imagePath" to huge.path)).code)
        val junk = File(main.cacheDir, "junk.png").apply { writeText("not an image") }
        assertEquals("INVALID_IMAGE", main.send(channel, "shareImage", mapOf("imagePath" to junk.path)).code)

        // The same junk file now gives NOT_INSTALLED instead of INVALID_IMAGE, so the install
        // check comes before decoding.
        shadowOf(main.packageManager).deletePackage("com.tencent.mm")
        assertEquals("NOT_INSTALLED", main.send(channel, "shareImage", mapOf("imagePath" to junk.path)).code)
    }
}
