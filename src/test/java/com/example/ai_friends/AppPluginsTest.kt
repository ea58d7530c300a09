/*
 * Covers the app_info, app_signature and apk_installer channels through MainActivity. getChannel
 * must return the manifest's CHANNEL value. getSignature must return an empty map until signWith
 * sets a certificate, and after that digests the test computes itself. installApk must start a
 * view intent on a FileProvider URI and refuse bad paths.
 */
package com.example.ai_friends

import android.content.Intent
import android.content.pm.Signature
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/** The channel, the signing certificate and the APK installer. */
@RunWith(RobolectricTestRunner::class)
class AppPluginsTest {
    private val main = start().get()

    @Test
    fun getChannelAnswersTheManifestsChannel() {
        assertEquals("official", main.send("com.ai_friends/app_info", "getChannel").value)
    }

    @Test
    fun getSignatureAnswersTheDigestsOfTheSigningCertificateOrNothing() {
        // Before signWith runs, the package has no signing info, and the answer is an empty map
        // rather than an error.
        assertEquals(emptyMap<String, String>(), main.send("app_signature", "getSignature").value)

        val certificate = byteArrayOf(0x30, 0x0A, 0x7F, -1, 0)
        signWith(Signature(certificate))
        // Formats each byte as two uppercase hex digits; a Byte of -1 formats as "FF", since
        // Formatter treats negative bytes as unsigned.
        fun digest(algorithm: String, separator: String) =
            MessageDigest.getInstance(algorithm).digest(certificate).joinToString(separator) { "%02X".format(it) }
        assertEquals(
            mapOf(
                "packageName" to "com.example.ai_friends",
                "sha256_colon" to digest("SHA-256", ":"),
                "sha256_no_colon" to digest("SHA-256", ""),
                "sha1" to digest("SHA-1", ":"),
                "md5" to digest("MD5", ":"),
            ),
            main.send("app_signature", "getSignature").value,
        )
    }

    @Test
    fun installApkStartsTheSystemInstallerThroughTheFileProvider() {
        // The APK goes into the cache folder so that the FileProvider's cache root can map it.
        val apk = File(main.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals(true, main.send("com.ai_friends/apk_installer", "installApk", mapOf("apkPath" to apk.path)).value)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected URI is the package name plus ".fileprovider", then the "cache" root name,
        // then the file name.
        assertEquals("content://com.example.ai_friends.fileprovider/cache/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Flags are compared exactly, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun installApkRefusesAnEmptyPathAndAMissingFile() {
        assertEquals("INVALID_PATH", main.send("com.ai_friends/apk_installer", "installApk", mapOf("apkPath" to "")).code)
        val missing = File(main.cacheDir, "missing.apk").path
        // The path is well-formed but nothing is written there, which separates FILE_NOT_FOUND
        // from INVALID_PATH.
        assertEquals("FILE_NOT_FOUND", main.send("com.ai_friends/apk_installer", "installApk", mapOf("apkPath" to missing)).code)
    }
}
