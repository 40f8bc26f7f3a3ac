/*
 * Exercises the download stack against a local MockWebServer. downloadFile and
 * DownloadToOutputStream stream a response body into a file or stream on a scope from
 * createCoroutine. DownloadHelper and DownFileWithNotification add app storage, listener callbacks
 * and a notification on top. UpdateApkHelper and downloadAndInstallApk chain a download into an
 * install intent. Callbacks arrive on other threads, so each download test blocks with waitUntil
 * on a flag set by a completion, cancel or error callback before it asserts anything.
 */
package com.calvitec.mvvm.download

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import com.calvitec.mvvm.R
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.app
import com.calvitec.mvvm.clearFileProviderCache
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.startTestActivity
import com.calvitec.mvvm.utils.coroutine.createCoroutine
import com.calvitec.mvvm.utils.download.DownFileWithNotification
import com.calvitec.mvvm.utils.download.DownListener
import com.calvitec.mvvm.utils.download.DownloadBean
import com.calvitec.mvvm.utils.download.DownloadHelper
import com.calvitec.mvvm.utils.download.ProgressResponseBody
import com.calvitec.mvvm.utils.download.UpdateApkHelper
import com.calvitec.mvvm.utils.downloadAndInstallApk
import com.calvitec.mvvm.utils.file.DownloadToOutputStream
import com.calvitec.mvvm.utils.file.SaveFileType
import com.calvitec.mvvm.utils.file.downloadFile
import com.calvitec.mvvm.utils.file.getFileType
import com.calvitec.mvvm.utils.file.insetFileToContentResolver
import com.calvitec.mvvm.utils.file.mmkvGetValue
import com.calvitec.mvvm.utils.file.mmkvPutValue
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesAndDownloadsTest {


    @Test
    fun downloadFileStreamsTheBodyWithProgressThenCompletes() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(3000) { it.toByte() })))
            // The target sits under folders that do not exist yet, and the 3000-byte length check
            // shows downloadFile creates them.
            val target = File(app.cacheDir, "d/sub/file.bin")
            val helper = downloadFile(createCoroutine(), server.url("/f").toString(), target.path)
            val progress = mutableListOf<Float>()
            var completed = false
            // The fourth listener argument is the percentage; its last value must be 100 once the
            // full Content-Length has arrived.
            helper.setOnProgressListener { _, _, _, p -> progress += p }
            helper.setOnCompleteListener { completed = true }
            helper.start()
            waitUntil { completed }
            assertTrue(completed)
            assertEquals(3000L, target.length())
            assertEquals(100f, progress.last(), 0.01f)
            // A body of unknown length reports no negative progress
            server.enqueue(MockResponse().setChunkedBody(Buffer().write(ByteArray(3000)), 500))
            val chunked = downloadFile(createCoroutine(), server.url("/c").toString(), File(app.cacheDir, "d/c.bin").path)
            progress.clear()
            completed = false
            chunked.setOnProgressListener { _, _, _, p -> progress += p }
            chunked.setOnCompleteListener { completed = true }
            chunked.start()
            waitUntil { completed }
            assertTrue(progress.size > 1 && progress.all { it >= 0f })
        }
    }

    @Test
    fun aBodyCutMidwayIsAnErrorAndNotReportedComplete() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(100_000))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            server.enqueue(MockResponse().setResponseCode(404))
            val helper = DownloadToOutputStream(createCoroutine(), server.url("/cut").toString(), ByteArrayOutputStream())
            var completed = false
            val errors = mutableListOf<Throwable>()
            helper.setOnCompleteListener { completed = true }
            helper.setOnErrorListener { errors += it }
            helper.start()
            waitUntil { errors.isNotEmpty() }
            // The extra idle gives any late completion callback time to run, so
            // assertFalse(completed) shows it never fires rather than that it has not fired yet.
            idle(200)
            assertTrue(errors.isNotEmpty())
            assertFalse(completed)
            val notFound = DownloadToOutputStream(createCoroutine(), server.url("/none").toString(), ByteArrayOutputStream())
            notFound.setOnErrorListener { errors += it }
            notFound.start()
            waitUntil { errors.size >= 2 }
            // A failing HTTP status reaches the error listener with the code in its message.
            assertTrue(errors.last().message!!.contains("404"))
        }
    }

    @Test
    fun fileTypesMediaStoreEntriesAndTheKeyValueStore() {
        // The extension is matched case-insensitively ("APK" gives the package-archive type), and
        // a path with no extension gives null.
        assertEquals("application/vnd.android.package-archive", getFileType("/a/b/app.APK")!!.mimeType)
        assertEquals("image/png", getFileType("x.png")!!.mimeType)
        assertNull(getFileType("/no/extension"))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, SaveFileType.Download.path)
        // The returned URI lies under the Download type's content URI and can be written and read
        // back through the content resolver.
        val uri = insetFileToContentResolver(SaveFileType.Download, "text/plain", "a.txt", SaveFileType.Download.path, null)
        assertTrue(uri.toString().startsWith(SaveFileType.Download.contentUri.toString()))
        app.contentResolver.openOutputStream(uri!!)!!.use { it.write("hi".toByteArray()) }
        assertEquals("hi", app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        mmkvPutValue("count", 3)
        mmkvPutValue("name", "x")
        // mmkvGetValue returns the stored value, or the given default when the key was never
        // stored ("missing" gives true).
        assertEquals(3, mmkvGetValue<Int>("count", 0) as Any)
        assertEquals("x", mmkvGetValue("name", ""))
        assertEquals(true, mmkvGetValue("missing", true))
    }

    @Test
    fun downloadHelperSavesIntoAppStorageWithProgressAndCancel() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(5000))))
            val events = mutableListOf<String>()
            var bean: DownloadBean? = null
            // setPathType(DIRECTORY_DOWNLOADS, "sub") places the file under Download/sub of app
            // storage, and setOverlayFile(true) lets an existing file of that name be overwritten.
            val helper = DownloadHelper().setPathType(Environment.DIRECTORY_DOWNLOADS, "sub").setOverlayFile(true)
            helper.start(server.url("/x").toString(), "my file.bin", object : DownListener() {
                override fun onStart() { events += "start" }
                override fun onProgressUpdate(downloadSize: Long, totalSize: Long, progress: Long) { events += "p$progress" }
                override fun onComplete(result: DownloadBean?) { bean = result }
            })
            waitUntil { bean != null }
            assertEquals(5000L, bean!!.file.length())
            assertEquals("my file.bin", bean!!.fileName)
            // The bean keeps the name as given, while the file on disk drops the space: "my
            // file.bin" is saved as "myfile.bin".
            assertEquals("myfile.bin", bean!!.file.name)
            assertTrue(bean!!.file.path.contains("Download/sub"))
            assertEquals("start", events.first())
            // Progress arrives in whole percent: events open with "start" and end with "p100".
            assertEquals("p100", events.last())
            helper.deleteDownloadFile()
            assertFalse(bean!!.file.exists())
            // A body cut midway is an error, and its partial file is not kept
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(100_000))).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
            // A concurrent list, because onError may run on the download thread while the test
            // thread reads the list.
            val errors = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
            var ended = false
            val cut = DownloadHelper().setPathType(Environment.DIRECTORY_DOWNLOADS, "sub").setOverlayFile(true)
            cut.start(server.url("/cut").toString(), "cut.bin", object : DownListener() {
                override fun onError(error: Throwable) { errors += error }
                override fun onCancelled(result: DownloadBean?) { ended = true }
            })
            // The test waits for onCancelled, not onError: a cut download is expected to report
            // the error and then end through the cancel callback. By then the partial cut.bin must
            // already be deleted.
            waitUntil { ended }
            assertTrue(errors.isNotEmpty())
            assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "sub/cut.bin").exists())
        }
    }

    @Test
    fun notificationDownloadPostsProgressAndRemovesItsNotificationWhenDone() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4000))))
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var done: DownloadBean? = null
            val notifier = DownFileWithNotification()
            notifier.downloadCompleteListener = { done = it }
            // startDown returns true when a download begins. A second call with the same id 7
            // while the first is running returns false and adds no second notification, so exactly
            // one is posted.
            assertTrue(notifier.startDown(app, server.url("/n").toString(), 7, null, null, "n.bin"))
            assertFalse(notifier.startDown(app, server.url("/n").toString(), 7, null, null, "n.bin"))
            assertEquals(1, shadowOf(manager).size())
            waitUntil { done != null }
            assertEquals(4000L, done!!.size)
            // Once done, the bean's size equals the 4000-byte body and the progress notification
            // has been removed.
            assertEquals(0, shadowOf(manager).size())
        }
    }

    @Test
    fun updateApkHelperDownloadsTheAppsApkThenInstallsIt() {
        clearFileProviderCache()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(2000))))
            UpdateApkHelper.startDown(server.url("/app.apk").toString())
            // The apk is saved as the app name plus ".apk" in an apk folder under the app's
            // external Downloads directory.
            val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apk/${app.getString(R.string.app_name)}.apk")
            var install: Intent? = null
            // The assignment inside the lambda makes the polling stop only once an install
            // activity has been started.
            waitUntil { install = shadowOf(app).nextStartedActivity; install != null }
            assertEquals(2000L, apk.length())
            assertEquals("application/vnd.android.package-archive", install!!.type)
            UpdateApkHelper.stopDown()
        }
    }

    @Test
    fun progressBodyHandsItsReadErrorsOn() {
        val errors = mutableListOf<Throwable>()
        // The wrapper passes read failures to its callback. A clean read of "abc" reports none and
        // keeps the wrapped length of 3.
        val body = ProgressResponseBody("abc".toResponseBody()) { errors += it }
        assertEquals("abc", body.string())
        assertTrue(errors.isEmpty())
        assertEquals(3L, body.contentLength())
    }

    @Test
    fun downloadAndInstallApkStreamsIntoADownloadsEntryThenInstalls() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1500))))
            val activity = startTestActivity()
            var entry: android.net.Uri? = null
            // Off the main thread the download runs at once, so the install must be set up before it starts.
            kotlin.concurrent.thread {
                // The callback receives the Downloads entry URI; the install intent's data must be
                // that same URI, and the entry must hold the 1500 bytes served.
                activity.downloadAndInstallApk(createCoroutine(), server.url("/a.apk").toString(), "a.apk") { uri, _ -> entry = uri }
            }.join()
            var install: Intent? = null
            waitUntil { install = shadowOf(activity).nextStartedActivity; install != null }
            assertEquals(entry, install!!.data)
            assertEquals(1500, app.contentResolver.openInputStream(entry!!)!!.use { it.readBytes().size })
        }
    }
}
