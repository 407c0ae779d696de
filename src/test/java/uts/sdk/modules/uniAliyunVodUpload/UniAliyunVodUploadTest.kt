/*
 * Tests the plugin's upload functions under Robolectric. Before each test, the host's activity is
 * handed to UTSAndroid and a fake media provider is installed. Each test calls the ByJs functions
 * as a page script would, passing a callback object whose functions add every event to one shared
 * list and may return an answer. Uploads go through the stub VOD client, which writes into the
 * test's temporary folder on its own worker thread. So tests poll the shared upload state with
 * until() before they check the recorded events, the stored bytes and the credentials.
 */
package uts.sdk.modules.uniAliyunVodUpload

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodInfo
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult
import com.dorrotor.ypn.wxapi.WXEntryActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Plays a device's media provider: a Uri's path is its _data, except for /unnamed, which has no _data column. */
class MediaProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row whose single column holds the Uri's path. That column is _data, except for
     * /unnamed, where it is _display_name, so a lookup of _data finds nothing there.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(if (uri.path == "/unnamed") "_display_name" else "_data")).apply { addRow(arrayOf(uri.path)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UniAliyunVodUploadTest {
    /**
     * Each test gets a fresh folder, which serves both as the place for source videos and as the
     * stub client's storage Endpoint.
     */
    @get:Rule val temp = TemporaryFolder()
    private lateinit var activity: Activity
    /**
     * The stub client reports from its worker thread, so events can grow while the test thread
     * reads them in until(); a copy-on-write list keeps those reads consistent.
     */
    private val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    /**
     * Ten minutes ahead, so credentials built from it never expire during a test and the stub
     * never raises tokenExpired for them.
     */
    private val later = Instant.now().plusSeconds(600)

    @Before fun host() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        Robolectric.setupContentProvider(MediaProvider::class.java, "media.test")
    }

    /** The page script's callback object: each function records its event, then answers with [answer]. */
    private fun js(answer: (String) -> Any? = { null }) = UploadCallbackJSONObject().apply {
        // record adds the event before calling answer, so an answer that counts events already
        // sees the current one. Whatever answer returns is the JS function's return value, for
        // example a promise of new credentials.
        fun record(name: String) = UTSCallback { events.add(name to it.toList()); answer(name) }
        onUploadStarted = record("started")
        onUploadTokenExpired = record("tokenExpired")
        onRetry = record("retry")
        onUploadRetry = record("uploadRetry")
        onUploadRetryResume = record("retryResume")
        onUploadSuccess = record("success")
        onUploadFailed = record("failed")
        onUploadProgress = record("progress")
    }

    private fun names() = events.map { it.first }

    private val config = UploadConfigJSONObject().apply { accessKeyId = "id"; accessKeySecret = "secret" }

    private fun init(answer: (String) -> Any? = { null }) = runBlocking { initUploadManagerByJs(config, js(answer)).await() }

    private fun base64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    private fun credentials(expire: Instant) = UploadAuthDataJSONObject().apply {
        uploadAuth = base64("""{"ExpireUTCTime":"$expire"}""")
        // FileName is the expiry in epoch milliseconds, so credentials with different expiries
        // store into different files under temp/vod. Uploads that share `later` write to the same
        // target.
        uploadAddress = base64("""{"Endpoint":"${temp.root.toURI()}","Bucket":"vod","FileName":"${expire.toEpochMilli()}.mp4"}""")
    }

    private fun video(size: Int) = temp.newFile().apply { writeBytes(Random.nextBytes(size)) }

    private fun upload(file: File, auth: UploadAuthDataJSONObject = credentials(later)) = runBlocking {
        val item = addFileToUploadByJs("file://" + file.path, file.name).await()
        // uploadFileByJs takes a FileItemJSONObject, so the fields of the returned item are copied
        // into a fresh one.
        uploadFileByJs(FileItemJSONObject().apply {
            path = item.path; name = item.name; size = item.size; status = item.status; progress = item.progress
        }, auth).await()
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 10 seconds, because upload results arrive
     * asynchronously from the stub's worker.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun state() = getUploadStateByJs().status

    /**
     * Gives the message of the exception that await throws, or null if the call completes
     * normally.
     */
    private fun rejection(call: suspend () -> Deferred<*>) = runBlocking { runCatching { call().await() } }.exceptionOrNull()?.message

    @Test fun initSetsUpTheClientWithTheHostsActivity() {
        init()
        val client = vodUploadClient!!
        assertTrue(client.callback is MyVODUploadCallback)
        // The expected defaults are region cn-beijing, progress recording on, and 1 MiB parts
        // (1048576 bytes).
        assertEquals(listOf("cn-beijing", true, 1048576L), listOf(client.region, client.recordUploadProgressEnabled, client.partSize))
        assertEquals("READY", state())
        config.region = "cn-shanghai"
        // Calling init a second time after changing config.region must build a client with the new
        // region.
        init()
        assertEquals("cn-shanghai", vodUploadClient!!.region)

        // With no activity set, init must reject rather than build a client.
        UTSAndroid.setUniActivity(null)
        assertEquals("无法获取Android Context", rejection { initUploadManagerByJs(config, js()) })
    }

    @Test fun addFileCutsTheSchemeAndMarksTheItemReady() {
        val item = runBlocking { addFileToUploadByJs("file:///sdcard/DCIM/clip.mp4", "clip.mp4").await() }
        assertEquals(listOf("/sdcard/DCIM/clip.mp4", "clip.mp4", "READY", 0, "video/*"), listOf(item.path, item.name, item.status, item.size, item.mimeType))
    }

    @Test fun uploadStoresTheFileInPartsAndReportsEachStep() {
        val states = CopyOnWriteArrayList<String>()
        // The answer runs on every event, so states records the shared state as each JS function
        // is called.
        init { states.add(state()) }
        val video = video(2621440)
        val auth = credentials(later)
        upload(video, auth)
        assertEquals(auth.uploadAuth, fileAuthMap.get(video.path)!!.uploadAuth)
        until { state() == "SUCCESS" }

        // 2621440 bytes in 1048576-byte parts makes three parts, so three progress events fall
        // between started and success.
        assertEquals(listOf("started", "progress", "progress", "progress", "success"), names())
        // The state is still READY when started is reported and still UPLOADING when success is
        // reported, which shows the state changes only after the JS function returns.
        assertEquals(listOf("READY", "UPLOADING", "UPLOADING", "UPLOADING", "UPLOADING"), states)
        // The uploaded sizes after each part: 1048576, then 2097152, then the final 524288 bytes
        // for a total of 2621440.
        assertEquals(listOf(1048576L, 2097152L, 2621440L), events.filter { it.first == "progress" }.map { it.second[1] })
        val result = events.last().second[1] as VodUploadResultItem
        assertArrayEquals(video.readBytes(), File(URI(result.imageUrl)).readBytes())
        val md5 = MessageDigest.getInstance("MD5").digest(video.readBytes())
        // %032x of a positive BigInteger pads leading zeros, so this matches the stub's two-digit
        // hex per byte.
        assertEquals(String.format("%032x", java.math.BigInteger(1, md5)), result.videoid)
    }

    @Test fun anUploadTheSdkCannotDoReportsTheFailure() {
        init()
        // The stub's canRead check fails for the missing file, so the upload fails before any
        // progress is reported.
        upload(File(temp.root, "missing.mp4"))
        until { state() == "FAILED" }
        // The failed event passes the file item, the error code and the message, in that order.
        val (item, code, message) = events.last { it.first == "failed" }.second
        assertEquals(File(temp.root, "missing.mp4").path, (item as FileItem).path)
        assertEquals("FileNotExist", code)
        assertTrue(message.toString().contains("missing.mp4"))
    }

    @Test fun expiredCredentialsAreRenewedForEveryListedFile() {
        val renewed = credentials(later.plusSeconds(60))
        var stateAtExpiry = ""
        init { name ->
            if (name != "tokenExpired") null
            else UTSPromise<UploadAuthData> { resolve, _ ->
                stateAtExpiry = state()
                resolve(UploadAuthData(uploadAuth = renewed.uploadAuth, uploadAddress = renewed.uploadAddress))
            }
        }
        // This first upload finishes with valid credentials, so its file is SUCCESS and the next
        // start skips it.
        upload(video(10))
        until { state() == "SUCCESS" }
        events.clear()
        // Expired by one second, so the stub's check before the first part pauses the upload and
        // raises tokenExpired. The answer then resolves the renewed credentials.
        upload(video(10), credentials(Instant.now().minusSeconds(1)))
        // The state is already SUCCESS from the first upload, so the test also waits for a new
        // success event.
        until { names().contains("success") && state() == "SUCCESS" }

        // One progress event only, because 10 bytes fit in a single part.
        assertEquals(listOf("started", "tokenExpired", "progress", "success"), names())
        assertEquals("FAILED", stateAtExpiry)
        // Both listed files, including the one already done, must carry the renewed auth.
        assertEquals(listOf(renewed.uploadAuth, renewed.uploadAuth), vodUploadClient!!.listFiles().map { it.uploadAuth })
    }

    @Test fun pauseResumeAndStopActOnTheRunningUpload() {
        // Pauses from inside the first progress callback; the stub then halts before the second
        // part.
        init { name -> if (name == "progress" && names().count { it == "progress" } == 1) runBlocking { pauseUploadByJs().await() } }
        // Starting with no files queued must report nothing.
        runBlocking { startUploadByJs().await() }
        assertEquals(listOf<String>(), names())
        // 3000000 bytes is three 1 MiB parts: the first is reported before the pause, and the
        // other two after resume.
        val video = video(3000000)
        upload(video)
        until { names().contains("progress") }
        // The wait gives a paused upload time to emit anything further, and none may appear.
        Thread.sleep(300)
        assertEquals(listOf("started", "progress"), names())
        runBlocking { resumeUploadByJs().await() }
        until { state() == "SUCCESS" }
        assertEquals(listOf("started", "progress", "progress", "progress", "success"), names())

        events.clear()
        // After events.clear(), the first progress of this second upload counts as 1 again, so it
        // pauses as well.
        upload(video)
        until { names().contains("progress") }
        // stop wakes the waiting worker, which then cancels the upload. The resume that follows
        // cannot restart it, so no further events appear.
        runBlocking { stopUploadByJs().await(); resumeUploadByJs().await() }
        Thread.sleep(300)
        assertEquals(listOf("started", "progress"), names())
    }

    @Test fun destroyDropsTheClientAndCredentials() {
        init()
        val video = video(10)
        upload(video)
        until { state() == "SUCCESS" }
        runBlocking { destroyUploadManagerByJs().await() }
        assertNull(vodUploadClient)
        assertTrue(!fileAuthMap.has(video.path))

        // upload() throws directly here, because the rejection surfaces from await inside
        // runBlocking.
        assertEquals("上传客户端未初始化", runCatching { upload(video) }.exceptionOrNull()?.message)
        // A failed attempt to upload without a client still sets the shared state to FAILED.
        assertEquals("FAILED", state())
    }

    @Test fun selectFileOpensTheChooserAndResolvesThePick() {
        fun pick(resultCode: Int, uri: Uri?): Result<FileSelectionResult> = runBlocking {
            val pending = selectFileByJs()
            val started = shadowOf(activity).nextStartedActivityForResult
            // The chooser is expected under request code 1001, and its result is matched to the
            // pending selection by that code.
            assertEquals(1001, started.requestCode)
            val target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT, "*/*"), listOf(started.intent.action, target.action, target.type))
            assertTrue(target.hasCategory(Intent.CATEGORY_OPENABLE))
            // Plays the host delivering the chooser's result to every registered result callback.
            UTSAndroid.dispatchActivityResult(started.requestCode, resultCode, uri?.let { Intent().setData(it) })
            runCatching { pending.await() }
        }
        // The provider's _data column gives the real path.
        assertEquals(listOf("/sdcard/DCIM/clip.mp4"), pick(Activity.RESULT_OK, Uri.parse("content://media.test/sdcard/DCIM/clip.mp4")).getOrThrow().files)
        // A cancelled pick resolves with an empty list instead of rejecting.
        assertEquals(listOf<String>(), pick(Activity.RESULT_CANCELED, null).getOrThrow().files)
        // A Uri whose row has no _data column rejects.
        assertEquals("文件选择问题：无法获取真实文件路径", pick(Activity.RESULT_OK, Uri.parse("content://media.test/unnamed")).exceptionOrNull()?.message)
    }

    @Test fun filePathFromUriIsTheDataColumnElseTheUri() {
        assertEquals("/sdcard/DCIM/clip.mp4", getFilePathFromUriByJs(activity, Uri.parse("content://media.test/sdcard/DCIM/clip.mp4")))
        // The unnamed row has no _data column, and no provider serves the nobody authority, so
        // both Uris come back as their own string.
        for (uri in listOf("content://media.test/unnamed", "content://nobody/clip.mp4")) {
            assertEquals(uri, getFilePathFromUriByJs(activity, Uri.parse(uri)))
        }
    }

    @Test fun videoCoverIsTheFirstFrameAsJpegDataUrl() {
        val video = video(10)
        // Robolectric has no real decoder, so the frame at time 0 is registered for the video's
        // path in place of one.
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val cover = runBlocking { getVideoCoverByJs("file://" + video.path).await() }
        assertTrue(cover.startsWith("data:image/jpeg;base64,"))
        assertTrue(Base64.getDecoder().decode(cover.substringAfter(",")).isNotEmpty())

        assertEquals("视频文件不存在: /sdcard/none.mp4", rejection { getVideoCoverByJs("file:///sdcard/none.mp4") })
    }

    @Test fun absolutePathCutsOnlyTheFileScheme() {
        assertEquals(listOf("/sdcard/a.mp4", "/sdcard/b.mp4"), listOf(getAbsolutPathByJs("file:///sdcard/a.mp4"), getAbsolutPathByJs("/sdcard/b.mp4")))
    }

    @Test fun everyStepUpdatesTheOneSharedState() {
        // Captured before init: the same object must reflect every later change, which shows the
        // state is updated in place.
        val state = getUploadStateByJs()
        init()
        assertEquals("READY", state.status)
        upload(File(temp.root, "missing.mp4"))
        until { state.status == "FAILED" }
        assertSame(state, getUploadStateByJs())
    }

    @Test fun relayCallsTheJsFunctionOfEachEvent() {
        // The promise for tokenExpired never settles, so the relay gets no new credentials from
        // it.
        val relay = MyVODUploadCallbackByJs(js { if (it == "tokenExpired") UTSPromise<UploadAuthData> { _, _ -> } else null })
        val info = UploadFileInfo("/sdcard/DCIM/clip.mp4", VodInfo())
        relay.onUploadStartedByJs(info)
        relay.onUploadProgressByJs(info, 1, 2)
        relay.onUploadSucceedByJs(info, VodUploadResult("id", "file:/vod/clip.mp4"))
        relay.onUploadFailedByJs(info, "code", "message")
        relay.onUploadTokenExpiredByJs()
        relay.onUploadRetryResumeByJs()
        assertEquals(listOf("started", "progress", "success", "failed", "tokenExpired", "retryResume"), names())
        assertEquals("clip.mp4", (events[0].second[0] as FileItem).name)
        val result = events[2].second[1] as VodUploadResultItem
        assertEquals(listOf("id", "file:/vod/clip.mp4"), listOf(result.videoid, result.imageUrl))

        events.clear()
        // With no callback object, the relay must still update the shared state and record no
        // events.
        val silent = MyVODUploadCallbackByJs(null)
        silent.onUploadFailedByJs(info, "code", "message")
        assertEquals("FAILED", state())
        silent.onUploadStartedByJs(info)
        assertEquals("UPLOADING", state())
        silent.onUploadSucceedByJs(info, VodUploadResult("id", "url"))
        assertEquals(listOf("SUCCESS", listOf<String>()), listOf(state(), names()))
    }

    @Test fun weChatsCallbackIntentStartsWxEntryActivity() {
        assertEquals("com.dorrotor.ypn", activity.packageName)
        val intent = Intent().setClassName("com.dorrotor.ypn", "com.dorrotor.ypn.wxapi.WXEntryActivity")
        // The WeChat callback activity must be declared in the app's manifest under package
        // com.dorrotor.ypn and be exported, so that it can be started from outside the app.
        assertTrue(activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get() is WXEntryActivity)
    }
}
