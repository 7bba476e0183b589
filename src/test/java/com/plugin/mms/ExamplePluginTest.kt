/*
 * Robolectric tests that run ExamplePlugin's commands through TauriHostExample.call, which returns
 * the resolve data and the reject message as a pair. Input files are written under the activity's
 * filesDir. The tests then check the answer, the files staged for sharing and the intents the
 * activity started, which TauriHostExample.started drains. FileProvider's cached roots are cleared
 * before each test because every test gets its own data dir. Download tests serve their bytes from
 * a LoopbackServer.
 */
package com.plugin.mms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import com.welneza.LoopbackServer
import com.welneza.RobolectricGaps
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExamplePluginTest {
    /**
     * A fresh activity and plug-in per test, since JUnit creates a new instance for each test
     * method.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = ExamplePlugin(activity)
    /**
     * 2048 bytes whose first two are 'P' and 'K' and the rest zero. The rejection test contrasts
     * it with 10 zero bytes and with 2048 zero bytes, which get two different messages.
     */
    private val apk = ByteArray(2048).also { it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() }

    /**
     * Without this, FileProvider would keep the roots of an earlier test's data dir and build URIs
     * against it.
     */
    @Before
    fun clearFileProviderRoots() = RobolectricGaps.clearFileProviderRoots()

    /**
     * first is the resolve data and second the reject message. Exactly one of them is set.
     */
    private fun call(command: String, args: String) = TauriHostExample.call(plugin, command, args)

    /**
     * Creates any parent directories, writes the bytes and returns the File, with path taken
     * relative to filesDir.
     */
    private fun file(path: String, bytes: ByteArray) =
        File(activity.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Keeps only the reject message, so null means the open succeeded.
     */
    private fun open(path: String, mimeType: String) =
        call("open_file", """{"filePath":"$path","mimeType":"$mimeType"}""").second

    @Test
    fun pingAnswersValueOrDefault() {
        // ping echoes value, and a call without value resolves with the default text.
        assertEquals("hi", call("ping", """{"value":"hi"}""").first!!.getString("value"))
        assertEquals("default value :(", call("ping", "{}").first!!.getString("value"))
    }

    @Test
    fun openFileStagesDocumentAndOffersChooser() {
        file("docs/report.pdf", "pdf".toByteArray())
        // The relative path given here is found because the file was written under filesDir.
        assertEquals(null, open("docs/report.pdf", "application/pdf"))
        // single() fails the test unless exactly one activity was started.
        val chooser = TauriHostExample.started(activity).single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("打开文件", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URI keeps only the file name under shared_open and drops the docs directory. The
        // next line checks that the staged copy exists on disk.
        assertEquals("content://com.welneza.fileprovider/shared_open/report.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)
        assertTrue(File(activity.filesDir, "shared_open/report.pdf").isFile)
    }

    @Test
    fun openFileShowsVideoWithoutChooser() {
        file("clip.mp4", "mp4".toByteArray())
        assertEquals(null, open("clip.mp4", "video/mp4"))
        val view = TauriHostExample.started(activity).single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)
    }

    @Test
    fun openFileInstallsApkWhenAllowed() {
        // Lets the app request package installs, which the install path needs.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        file("update.apk", apk)
        // The mime type is empty, yet the .apk still leads to an install intent.
        assertEquals(null, open("update.apk", ""))
        val install = TauriHostExample.started(activity).single()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("content://com.welneza.fileprovider/apk_stage/update.apk", install.data.toString())
        // Sets the read grant so the installer can read the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun openFileOnHarmonyUsesViewIntentAndVideoApp() {
        // With this manufacturer set, the APK goes out as ACTION_VIEW with the package-archive
        // type, and video targets one named package.
        ShadowBuild.setManufacturer("HUAWEI")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        file("update.apk", apk)
        file("clip.mp4", "mp4".toByteArray())
        assertEquals(null, open("update.apk", ""))
        assertEquals(null, open("clip.mp4", "video/mp4"))
        // Keys the two intents by type, so each case is looked up regardless of start order.
        val byType = TauriHostExample.started(activity).associateBy { it.type }
        assertEquals(Intent.ACTION_VIEW, byType.getValue("application/vnd.android.package-archive").action)
        assertEquals("com.huawei.himovie.local", byType.getValue("video/*").`package`)
    }

    @Test
    fun openFileRejectsApkWhenInstallNotAllowed() {
        file("update.apk", apk)
        assertEquals("请在设置中允许本应用安装未知应用，然后返回重新点击安装", open("update.apk", ""))
        val settings = TauriHostExample.started(activity).single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.welneza", settings.data.toString())
    }

    @Test
    fun openFileRejectsMissingBrokenOrUnhandledFiles() {
        // Three failures before anything starts: the file is missing, the file is shorter than the
        // APK check needs (10 bytes), or it is 2048 bytes without the PK header.
        assertEquals("文件不存在: nowhere.pdf", open("nowhere.pdf", "application/pdf"))
        file("short.apk", ByteArray(10))
        assertEquals("APK 文件无效或下载不完整，请重新下载", open("short.apk", ""))
        file("fake.apk", ByteArray(2048))
        assertEquals("下载的文件不是有效的 APK，请重新下载", open("fake.apk", ""))
        // From here startActivity throws when no activity resolves the intent, so opening the
        // video ends in the no-app message.
        shadowOf(activity.application).checkActivities(true)
        file("clip.mp4", "mp4".toByteArray())
        assertEquals("没有可用的应用打开此文件类型", open("clip.mp4", "video/mp4"))
        // None of the four failures started an activity.
        assertTrue(TauriHostExample.started(activity).isEmpty())
    }

    @Test
    fun saveToGalleryCopiesIntoMediaStore() {
        // registerOutputStream makes writes to each content URI land in its byte stream. The test
        // expects inserts to return ids 1 and then 2.
        val resolver = shadowOf(activity.applicationContext.contentResolver)
        val image = ByteArrayOutputStream()
        val video = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), image)
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/video/media/2"), video)
        val path = file("photo.png", "png".toByteArray()).absolutePath
        // Both saves copy the same png file, and only the mime and media types differ.
        fun save(mimeType: String, mediaType: String) = call("save_to_gallery",
            """{"fileName":"a","mimeType":"$mimeType","mediaType":"$mediaType","filePath":"$path"}""").first!!.getString("uri")
        assertEquals("content://media/external_primary/images/media/1", save("image/png", "image"))
        assertEquals("content://media/external_primary/video/media/2", save("video/mp4", "video"))
        assertArrayEquals("png".toByteArray(), image.toByteArray())
        // The video entry gets the png bytes too, because the content is copied as is whatever the
        // declared type.
        assertArrayEquals("png".toByteArray(), video.toByteArray())
        val inserts = resolver.insertStatements.map { it.contentValues }
        // Images go under Pictures/MMS and video under Movies/MMS, in call order.
        assertEquals(listOf("Pictures/MMS", "Movies/MMS"), inserts.map { it.getAsString(MediaColumns.RELATIVE_PATH) })
        assertEquals(listOf(1, 1), inserts.map { it.getAsInteger(MediaColumns.IS_PENDING) })
        // Each entry is inserted with IS_PENDING 1 and updated to 0 after its bytes are written.
        assertEquals(listOf(0, 0), resolver.updateStatements.map { it.contentValues.getAsInteger(MediaColumns.IS_PENDING) })
    }

    @Test
    fun saveToGalleryRejectsMissingOrEmptyFile() {
        // The message repeats the path as given.
        assertEquals("文件不存在: nowhere.png", call("save_to_gallery", """{"filePath":"nowhere.png"}""").second)
        file("empty.png", ByteArray(0))
        // A file that exists but has zero bytes gets its own message.
        assertEquals("文件内容为空", call("save_to_gallery", """{"filePath":"empty.png"}""").second)
    }

    @Test
    fun downloadFileWritesUnderDataDir() {
        LoopbackServer(mapOf("/update.apk" to apk)).use { server ->
            val answer = call("download_file", """{"url":"${server.url("/update.apk")}","filePath":"downloads/update.apk"}""")
            // The relative filePath is resolved under applicationInfo.dataDir, not filesDir, and
            // its absolute path comes back in absolutePath.
            val target = File(activity.applicationInfo.dataDir, "downloads/update.apk")
            assertEquals(target.absolutePath, answer.first!!.getString("absolutePath"))
            assertArrayEquals(apk, target.readBytes())
        }
    }

    @Test
    fun downloadFileRejectsBadResponses() {
        // Serves an empty body and 2048 zero bytes. Any other path gets 404, and each target is
        // "d" plus the URL path.
        LoopbackServer(mapOf("/empty.bin" to ByteArray(0), "/fake.apk" to ByteArray(2048))).use { server ->
            fun download(path: String) =
                call("download_file", """{"url":"${server.url(path)}","filePath":"d$path"}""").second
            // In order: an unmapped path gives 404, an empty body is rejected, and a .apk with no
            // PK header gets the same message as open_file.
            assertEquals("下载失败: HTTP 404", download("/missing.bin"))
            assertEquals("下载结果为空", download("/empty.bin"))
            assertEquals("下载的文件不是有效的 APK，请重新下载", download("/fake.apk"))
        }
    }
}
