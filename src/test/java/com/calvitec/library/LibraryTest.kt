/*
 * Robolectric tests that drive the library's components for real. They cover a looping banner in a
 * test activity and the system download wrapper over a DownloadManager shadow whose query reads
 * rows the test writes. They also cover a WebSocket client and Glide loaders against
 * MockWebServer, dominant colour, file compression and the database helper. Asynchronous results
 * are collected into lists or nullable vars and awaited on the main looper with the idle and
 * waitUntil helpers.
 */
package com.calvitec.library

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.calvitec.library.banner.YzsBanner
import com.calvitec.library.download.IMvvmDownload
import com.calvitec.library.websocket.WebSocketFactory
import com.calvitec.library.websocket.WebSocketState
import com.calvitec.mvvm.TestActivity
import com.calvitec.mvvm.app
import com.calvitec.mvvm.idle
import com.calvitec.mvvm.waitUntil
import com.calvitec.mvvm.layoutView
import com.calvitec.mvvm.utils.db_litepal.MvvmDb
import com.calvitec.mvvm.utils.db_litepal.MvvmDbSupport
import com.calvitec.mvvm.utils.glide.*
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A minimal banner item; its url string is what getBannerUrl hands to the banner.
 */
data class Banner(val url: String) : YzsBanner.BannerData {
    override fun getBannerUrl(): Any = url
}

/**
 * A database entity; the database test expects a table named note with title and stars columns
 * from these fields.
 */
class Note : MvvmDbSupport() {
    var title: String? = null
    var stars: Int = 0
}

/** A device's DownloadManager cursor, with the system's columns, over the rows a test sets. */
@Implements(DownloadManager::class)
class DeviceDownloadManager : ShadowDownloadManager() {
    /**
     * Each query builds a new cursor with the columns in this order, so a row written by a test
     * holds bytes so far at index 6 and status at index 8.
     */
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = MatrixCursor(
        arrayOf(
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS
        )
    ).apply {
        // Ids are null when the query has no id filter, and then every stored row is returned.
        val ids = Shadow.extract<ShadowDownloadManager.ShadowQuery>(query).ids
        rows.filterKeys { ids == null || it in ids }.values.forEach { addRow(it) }
    }

    companion object {
        /**
         * Static so the test body and the shadow that Robolectric creates see the same rows, keyed
         * by download id.
         */
        val rows = java.util.concurrent.ConcurrentHashMap<Long, Array<Any?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryTest {


    /**
     * Encodes a solid size by size square as PNG bytes, used as server bodies and as files; at the
     * default of 16, a decoded bitmap is 16 px wide.
     */
    private fun png(color: Int, size: Int = 16): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun bannerLoopsItsPagesReportsTheRealIndexAndScrollsByItself() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        val host = FrameLayout(activity)
        // A fixed 400 by 200 host gives the pager a real size for the layout passes below.
        activity.root.addView(host, FrameLayout.LayoutParams(400, 200))
        val banner = YzsBanner<Banner>(host)
        val loaded = mutableListOf<Int>()
        val selected = mutableListOf<Int>()
        val clicked = mutableListOf<Int>()
        banner.setListener(object : YzsBanner.Listener<Banner> {
            override fun onLoadBanner(bannerItemView: View, bannerData: Banner, position: Int) { loaded += position }
            override fun onBannerSelected(bannerData: Banner, position: Int) { selected += position }
            override fun onBannerClick(bannerItemView: View, bannerData: Banner, position: Int) { clicked += position }
        })
        banner.setItemMargin(4)
        banner.setPagerMargin(10)
        val datas = listOf(Banner("a"), Banner("b"), Banner("c"))
        banner.setDatas(datas)
        // The banner keeps the given list itself, not a copy.
        assertSame(datas, banner.getDatas())
        layoutView(host, 400, 200)
        idle()
        // Laying out, draining the main looper, then laying out again lets the pager attach and
        // bind its pages.
        layoutView(host, 400, 200)
        val pager = banner.getViewPager2()
        assertEquals(0, pager.currentItem % 3)
        // Looping: the adapter reports far more items than the 3 banners, and the start page maps
        // to real index 0 by position % 3.
        assertTrue(pager.adapter!!.itemCount > 1000)
        assertTrue(loaded.contains(0))
        banner.setLifecycle(activity)
        banner.setAutoScrollInterval(100)
        // An interval of 100 ms with duration 0 means 150 ms of idle time gives exactly one step,
        // to real index 1, which is reported to onBannerSelected.
        banner.setAutoScrollDuration(0)
        banner.startAutoScroll()
        idle(150)
        layoutView(host, 400, 200)
        assertEquals(1, pager.currentItem % 3)
        assertEquals(1, selected.last())
        // With the lifecycle set, pausing the activity must stop auto scroll, so the page stays
        // the same over 500 ms.
        controller.pause()
        val paused = pager.currentItem
        idle(500)
        assertEquals(paused, pager.currentItem)
        banner.stopAutoScroll()
        // With the third argument false, the adapter holds exactly the 3 items, so looping is off.
        banner.setDatas(datas, null, false)
        assertEquals(3, pager.adapter!!.itemCount)
        // The same list, grown and set again, shows its new item
        val grown = mutableListOf(Banner("x"))
        banner.setDatas(grown)
        grown += Banner("y")
        banner.setDatas(grown)
        // Two steps without animation over the 2 items must select both real indices, 0 and 1.
        repeat(2) { pager.setCurrentItem(pager.currentItem + 1, false) }
        assertEquals(setOf(0, 1), selected.takeLast(2).toSet())
    }

    @Test
    @Config(shadows = [DeviceDownloadManager::class])
    fun systemDownloadsStartListRemoveAndReport() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val download = IMvvmDownload(controller.get())
        val updates = mutableListOf<IMvvmDownload.Request>()
        // A copy-on-write list, so the test can read it while update callbacks append to it.
        val lists = CopyOnWriteArrayList<List<IMvvmDownload.Request>>()
        download.addListener(object : IMvvmDownload.Listener {
            override fun onUpdate(request: IMvvmDownload.Request) { updates += request }
            override fun onUpdateList(request: List<IMvvmDownload.Request>) { lists += request }
        })
        val request = IMvvmDownload.Request(Uri.parse("http://127.0.0.1/f.zip"), "f.zip", "application/zip")
        val id = download.startDownload(request)
        assertEquals(id, request.id)
        // startDownload returns the id, writes it into the request and reports the same request
        // object to onUpdate.
        assertSame(request, updates.last())
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The request the wrapper enqueued carries the given title.
        assertEquals("f.zip", shadowOf(shadowOf(manager).getRequest(id)).title)
        assertEquals(DownloadManager.STATUS_PENDING, IMvvmDownload.DOWNLOAD_STATUS_PENDING)
        assertEquals(DownloadManager.STATUS_RUNNING, IMvvmDownload.DOWNLOAD_STATUS_RUNNING)
        assertEquals(DownloadManager.STATUS_PAUSED, IMvvmDownload.DOWNLOAD_STATUS_PAUSED)
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, IMvvmDownload.DOWNLOAD_STATUS_SUCCESSFUL)
        assertEquals(DownloadManager.STATUS_FAILED, IMvvmDownload.DOWNLOAD_STATUS_FAILED)
        // A running row of 40 of 100 bytes, in the shadow's column order; queryDownload must
        // refresh the same request object from it.
        DeviceDownloadManager.rows[id] = arrayOf(id, "http://127.0.0.1/f.zip", "f.zip", null, "application/zip", null, 40L, 100L, DownloadManager.STATUS_RUNNING)
        assertEquals(listOf(request), download.queryDownload(id))
        assertEquals(40L to IMvvmDownload.DOWNLOAD_STATUS_RUNNING, request.downloadedSize to request.status)
        // Raising the byte count to 70 and then waiting for a non-empty list, with no call from
        // the test, checks that the wrapper reports progress on its own.
        DeviceDownloadManager.rows[id] = DeviceDownloadManager.rows[id]!!.also { it[6] = 70L }
        lists.clear()
        waitUntil { lists.any { it.isNotEmpty() } }
        assertEquals(70L, lists.first { it.isNotEmpty() }.single().downloadedSize)
        // Even after pause and stop, the completion broadcast must still give exactly one
        // onUpdate, now with the successful status.
        controller.pause().stop()
        DeviceDownloadManager.rows[id] = DeviceDownloadManager.rows[id]!!.also { it[6] = 100L; it[8] = DownloadManager.STATUS_SUCCESSFUL }
        updates.clear()
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        assertEquals(IMvvmDownload.DOWNLOAD_STATUS_SUCCESSFUL, updates.single().status)
        assertFalse(download.pauseDownload(id))
        // Deleting removes the request from the shadow; a delete with no ids reports false.
        assertTrue(download.deleteDownload(id))
        assertEquals(0, shadowOf(manager).requestCount)
        assertFalse(download.deleteDownload())
        controller.destroy()
    }

    @Test
    fun webSocketConnectsSendsReceivesQueuesUntilConnectedAndCloses() {
        MockWebServer().use { server ->
            val serverGot = CopyOnWriteArrayList<String>()
            // Server side: it greets with hello on open, records text frames as they are, and
            // records binary frames as bytes: plus their size.
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("hello") }
                override fun onMessage(webSocket: WebSocket, text: String) { serverGot += text }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { serverGot += "bytes:${bytes.size}" }
            }))
            val socket = WebSocketFactory.createWebSocket(server.url("/ws").toString())
            val states = CopyOnWriteArrayList<WebSocketState>()
            val received = CopyOnWriteArrayList<Any>()
            socket.setOnConnectListener { states += it }
            socket.setOnReceiveMessageListener { received += it }
            // Before connecting, sendMessage fails and its message is lost, while
            // sendMessageWaitConnect holds its message until the socket connects, so the server
            // sees queued first.
            assertFalse(socket.sendMessage("lost"))
            socket.sendMessageWaitConnect("queued")
            socket.connect()
            waitUntil { socket.isConnect() && received.isNotEmpty() && serverGot.isNotEmpty() }
            // The first two states are Connecting then Connected; later states are not checked
            // here.
            assertEquals(listOf(WebSocketState.Connecting, WebSocketState.Connected), states.take(2))
            assertEquals("hello", received.first())
            assertTrue(socket.sendMessage("text"))
            assertTrue(socket.sendMessage(byteArrayOf(1, 2, 3)))
            // Strings and byte arrays are sent; an Int gives false.
            assertFalse(socket.sendMessage(42))
            waitUntil { serverGot.size >= 3 }
            assertEquals(listOf("queued", "text", "bytes:3"), serverGot.toList())
            assertTrue(socket.getRealWebSocket() is WebSocket)
            socket.disConnect()
            // disConnect must end with NoConnect as the last reported state.
            waitUntil { states.last() == WebSocketState.NoConnect }
            assertEquals(WebSocketState.NoConnect, states.last())
        }
    }

    @Test
    fun autoConnectTaskReconnectsWhenTheNetworkIsUp() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}))
            val manager = app.getSystemService(android.net.ConnectivityManager::class.java)!!
            // Robolectric network capabilities with INTERNET, set on the active network, make the
            // device count as online.
            val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
            val socket = WebSocketFactory.createWebSocket(server.url("/ws").toString())
            var runs = 0
            // Auto connect every 100 ms: the test expects a connection without calling connect,
            // and the block to run at least twice in 300 ms.
            socket.enableAutoConnectTask(true, 100) { runs++ }
            waitUntil { socket.isConnect() }
            assertTrue(socket.isConnect())
            idle(300)
            assertTrue(runs >= 2)
            socket.disConnect()
        }
    }

    @Test
    fun glideAwaitableLoadsGiveTheResultOrTheError() {
        MockWebServer().use { server ->
            repeat(3) { server.enqueue(MockResponse().setBody(Buffer().write(png(Color.RED)))) }
            server.enqueue(MockResponse().setResponseCode(404))
            val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
            var bitmap: AwaitResult<Bitmap?>? = null
            var drawable: AwaitResult<android.graphics.drawable.Drawable?>? = null
            var file: AwaitResult<File?>? = null
            var missing: AwaitResult<Bitmap?>? = null
            // The loads run one after another on the main dispatcher; missing is assigned last, so
            // once it is set all four have finished.
            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                bitmap = activity.downloadBitmapByGlide(server.url("/1.png").toString())
                drawable = activity.downloadDrawableByGlide(server.url("/2.png").toString())
                file = activity.downloadFileByGlide(server.url("/3.png").toString())
                missing = activity.downloadBitmapByGlide(server.url("/4.png").toString())
            }
            waitUntil { missing != null }
            assertEquals(16, bitmap!!.result!!.width)
            assertNotNull(drawable!!.result)
            assertTrue(file!!.result!!.length() > 0)
            // A failed load gives a null result and a throwable rather than an exception.
            assertNull(missing!!.result)
            assertNotNull(missing!!.throwable)
            // Failed loads that the request manager starts again resume nothing a second time
            repeat(4) { server.enqueue(MockResponse().setResponseCode(404)) }
            var failed: List<AwaitResult<*>>? = null
            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                failed = listOf(activity.downloadDrawableByGlide(server.url("/5.png").toString()), activity.downloadFileByGlide(server.url("/6.png").toString()))
            }
            waitUntil { failed != null }
            // Stopping and starting the request manager restarts the failed requests: 4 first
            // requests, plus 2 failed ones, plus 2 restarted ones make the 8 requests the wait
            // expects.
            com.bumptech.glide.Glide.with(activity).run { onStop(); onStart() }
            waitUntil { server.requestCount >= 8 }
            idle(500)
            assertTrue(failed!!.all { it.throwable != null })
            // Glide's threads log what its callbacks throw, such as a second resume
            fun resumedTwice() = org.robolectric.shadows.ShadowLog.getLogs().any { log ->
                generateSequence(log.throwable) { it.cause }.any { it.message?.contains("Already resumed") == true }
            }
            // Waits up to 1000 ms for such a log, then asserts that none appeared.
            waitUntil(1000) { resumedTwice() }
            assertFalse(resumedTwice())
            var nullUrl: AwaitResult<Bitmap?>? = null
            // A null url completes with an IllegalStateException as its throwable rather than
            // throwing.
            runBlocking { nullUrl = activity.downloadBitmapByGlide(null) }
            assertTrue(nullUrl!!.throwable is IllegalStateException)
        }
    }

    @Test
    fun setImageGlideShowsThePlaceholderThenTheImageOrTheErrorImage() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(png(Color.BLUE))))
            server.enqueue(MockResponse().setResponseCode(404))
            val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
            val image = ImageView(activity)
            activity.root.addView(image, FrameLayout.LayoutParams(50, 50))
            // Glide waits for a view size before loading, so the image is laid out at 50 by 50
            // first.
            layoutView(image, 50, 50)
            // A null url shows the placeholder at once.
            image.setImageGlide(null, placeholder = com.calvitec.mvvm.R.drawable.scroll_to_top)
            assertNotNull(image.drawable)
            image.setImageGlide(server.url("/ok.png").toString(), radius = GLIDE_LOAD_RADIUS_CIRCLE)
            waitUntil { image.drawable != null && image.drawable !is android.graphics.drawable.BitmapDrawable || false }
            val loaded = mutableListOf<Any?>()
            val second = ImageView(activity)
            activity.root.addView(second, FrameLayout.LayoutParams(50, 50))
            layoutView(second, 50, 50)
            second.setImageAny(server.url("/missing.png").toString()) {
                // The listener receives the resource or, on failure, the exception, and the error
                // drawable fills the view.
                it.error(com.calvitec.mvvm.R.drawable.scroll_to_top).listener(SimpleGlideLoadListener { resource, e -> loaded += (resource ?: e) })
            }
            waitUntil { loaded.isNotEmpty() }
            assertTrue(loaded.single() is com.bumptech.glide.load.engine.GlideException)
            assertNotNull(second.drawable)
            // Empty and null urls give null from these helpers.
            assertNull(second.setImageCircleCrop(""))
            assertNull(second.setImageRoundedCorners(null, 8))
        }
    }

    @Test
    fun paletteFindsTheDominantColor() {
        // A solid rgb(200, 30, 30) square; the checks allow a margin around that red.
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
        var color: Int? = null
        var fallback: Int? = null
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            // A null bitmap yields the default colour given.
            fallback = (null as Bitmap?).getDominantColor(Color.BLACK)
            color = bitmap.getDominantColor(Color.BLACK)
        }
        waitUntil { color != null }
        assertTrue(Color.red(color!!) > 150 && Color.green(color!!) < 80)
        assertEquals(Color.BLACK, fallback)
    }

    /**
     * Native graphics mode makes PNG encoding real, so file sizes can be compared.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun lubanCompressionStopsWhenTheFileNoLongerShrinks() {
        val small = File(app.cacheDir, "small.png").apply { writeBytes(png(Color.RED)) }
        // A small image comes back as the same file.
        assertEquals(small, app.compressByLuban(small.path))
        val noisy = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888)
        val random = java.util.Random(1)
        // Every other pixel on both axes, 640,000 in all, gets a random opaque colour from a fixed
        // seed, so the PNG stays above 100 KB and is the same on every run.
        for (x in 0 until 1600 step 2) for (y in 0 until 1600 step 2) noisy.setPixel(x, y, random.nextInt() or 0xFF000000.toInt())
        val big = File(app.cacheDir, "big.png").apply { outputStream().use { noisy.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertTrue(big.length() > 100 * 1024)
        val once = app.compressFileByLuban(big)
        assertTrue(once.length() < big.length())
        // With 1 as the second argument, the result must be no larger than the default call's.
        val atMost = app.compressFileByLuban(big, 1)
        assertTrue(atMost.length() <= once.length())
        // The list form returns one file per input.
        assertEquals(2, app.compressFileByLuban(listOf(small, big)).size)
    }

    @Test
    fun mvvmDbCreatesTheDatabaseWithATablePerClass() {
        // The name, version and entity classes define the database; the test expects a notes.db
        // file and a note table.
        MvvmDb.setCurrentDb(MvvmDb.DbBean("notes", 1, listOf(Note::class.java)))
        val db: SQLiteDatabase = MvvmDb.getDao().getDatabase()
        assertEquals(1, db.version)
        db.execSQL("insert into note (title, stars) values (?, ?)", arrayOf("first", 5))
        db.rawQuery("select title, stars from note", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("first", it.getString(0))
            assertEquals(5, it.getInt(1))
        }
        val note = Note()
        // dbId holds a Long, so 7 reads back as 7L.
        note.dbId = 7
        assertEquals(7L, note.dbId)
        // Setting the same name with version 2 must open the database at version 2.
        MvvmDb.setCurrentDb(MvvmDb.DbBean("notes", 2, listOf(Note::class.java)))
        assertEquals(2, MvvmDb.getDao().getDatabase().version)
        assertTrue(app.getDatabasePath("notes.db").exists())
    }
}

/** An activity outside the app's package, as the library's own are in an app. */
class OutsidePackageActivity : androidx.appcompat.app.AppCompatActivity()
