/*
 * Runs real Aria transfers against a MockWebServer through the MvvmDownload, MvvmDownloadGroup and
 * MvvmUpload wrappers. Each test first grants the permissions and registers free space for its
 * paths. It then starts a task to get an id and attaches a listener by that id. Finally it pumps
 * the main looper with waitUntil until a finishing event shows up. Events go into a
 * CopyOnWriteArrayList so the test thread can read them while callbacks append.
 */
package com.calvitec.mvvm.aria

import com.arialyy.aria.core.task.DownloadTask
import com.calvitec.mvvm.app
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.utils.aria.download.MvvmDownload
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AriaTest {


    /** Serves [content], honouring Range requests as a file server does. */
    private fun rangeDispatcher(content: ByteArray) = object : okhttp3.mockwebserver.Dispatcher() {
        override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse {
            // A header "bytes=100-199" splits into ["100","199"]. An open-ended "bytes=100-" gives
            // an empty second part, which parses to null.
            val range = request.getHeader("Range")?.removePrefix("bytes=")?.split("-")
            val start = range?.getOrNull(0)?.toLongOrNull() ?: 0L
            // With no end, the range runs to the last byte, so for 20,000 bytes the end is 19,999.
            val end = range?.getOrNull(1)?.toLongOrNull() ?: (content.size - 1L)
            // The range end is inclusive, hence the +1. "bytes=100-" yields 19,900 bytes.
            val part = content.copyOfRange(start.toInt(), end.toInt() + 1)
            // A request with a Range gets 206 and only its slice. Without one it gets 200 and the
            // whole file, though Content-Range is still sent.
            return MockResponse().setResponseCode(if (range != null) 206 else 200)
                .setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Range", "bytes $start-$end/${content.size}")
                .setBody(Buffer().write(part))
        }
    }

    @Test
    fun oneFileDownloadsWithStatusAndListeners() {
        MockWebServer().use { server ->
            server.dispatcher = rangeDispatcher(ByteArray(20_000) { it.toByte() })
            val target = File(app.getExternalFilesDir(null), "aria/one.bin")
            target.parentFile!!.mkdirs()
            allowAria(target.parentFile!!, target)
            val events = CopyOnWriteArrayList<String>()
            val url = server.url("/one.bin").toString()
            val id = MvvmDownload.start(url, target.path)
            // The listener is attached by id after start; the test then waits for whichever of
            // complete or fail comes first.
            MvvmDownload.addListener(id, object : MvvmDownload.Listener {
                override fun onTaskStart(task: DownloadTask) { events += "start" }
                override fun onTaskComplete(task: DownloadTask) { events += "complete" }
                override fun onTaskFail(task: DownloadTask, e: Exception?) { events += "fail:$e" }
            })
            waitUntil { events.any { it == "complete" || it.startsWith("fail") } }
            assertTrue(events.contains("complete"))
            // A complete download holds all 20,000 bytes.
            assertEquals(20_000L, target.length())
            // Aria keeps a record of the task that can be found both by URL and by the id start
            // returned.
            assertTrue(MvvmDownload.taskExists(url))
            assertEquals(id, MvvmDownload.getDownloadTask(id)!!.id)
            MvvmDownload.delete(id, true)
        }
    }

    private fun allowAria(vararg dirs: File) {
        // These are the storage and network permissions the grants cover for Aria's checks.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // Each path gets 100,000 blocks with 90,000 free and available, so space checks on the
        // folder and its files find room.
        dirs.forEach { org.robolectric.shadows.ShadowStatFs.registerStats(it, 100_000, 90_000, 90_000) }
    }

    @Test
    fun severalUrlsDownloadIntoOneFolder() {
        MockWebServer().use { server ->
            server.dispatcher = rangeDispatcher(ByteArray(5_000) { 7 })
            val dir = File(app.getExternalFilesDir(null), "aria/group").apply { mkdirs() }
            // The expected file paths are registered as well as the folder, since space may be
            // checked per file.
            allowAria(dir, File(dir, "a.bin"), File(dir, "b.bin"))
            val events = CopyOnWriteArrayList<String>()
            val urls = listOf(server.url("/a.bin").toString(), server.url("/b.bin").toString())
            // A single id covers both URLs, which download into dir.
            val id = com.calvitec.mvvm.utils.aria.download_group.MvvmDownloadGroup.start(urls, dir.path)
            com.calvitec.mvvm.utils.aria.download_group.MvvmDownloadGroup.addListener(id, object : com.calvitec.mvvm.utils.aria.download_group.MvvmDownloadGroup.Listener {
                override fun onTaskComplete(task: com.arialyy.aria.core.task.DownloadGroupTask) { events += "complete" }
                override fun onTaskFail(task: com.arialyy.aria.core.task.DownloadGroupTask, e: Exception?) { events += "fail:$e" }
            })
            waitUntil { events.isNotEmpty() }
            // The group reports exactly one completion for all its files, not one per file.
            assertEquals(listOf("complete"), events.toList())
            // The two .bin files add up to 2 x 5,000 bytes.
            assertEquals(10_000L, dir.listFiles()!!.filter { it.name.endsWith(".bin") }.sumOf { it.length() })
        }
    }

    @Test
    fun uploadListenersFireForAnHttpUpload() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("ok"))
            val file = File(app.getExternalFilesDir(null), "aria/up.txt").apply { parentFile!!.mkdirs(); writeText("upload me") }
            allowAria(file.parentFile!!, file)
            val events = CopyOnWriteArrayList<String>()
            // The option names the form part "file" in the HTTP upload.
            val id = com.calvitec.mvvm.utils.aria.upload.MvvmUpload.start(server.url("/up").toString(), file.path) { option(com.arialyy.aria.core.common.HttpOption().setAttachment("file")) }
            com.calvitec.mvvm.utils.aria.upload.MvvmUpload.addListener(id, object : com.calvitec.mvvm.utils.aria.upload.MvvmUpload.Listener {
                override fun onTaskComplete(task: com.arialyy.aria.core.task.UploadTask) { events += "complete" }
                override fun onTaskFail(task: com.arialyy.aria.core.task.UploadTask, e: Exception?) { events += "fail:$e" }
            })
            waitUntil { events.isNotEmpty() }
            // The task's own listener hears of it. Aria 3.8.16 then reports onTaskFail(task, null) and deletes the
            // file: its single-thread upload ends in NormalThreadStateManager.mergeFile(), which compares the
            // file's length with a record length that uploads never set (Aria's own fault, not the reply).
            assertEquals(1, events.size)
            // The single recorded request carries the file's text in its body.
            assertTrue(server.takeRequest().body.readUtf8().contains("upload me"))
        }
    }
}
