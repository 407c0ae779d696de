package com.dorrotor.ypn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uts.sdk.modules.uniAliyunVodUpload.*

/**
 * The start, not a test: plays the uni-app host and a page script under Robolectric, and uploads one
 * video through the plugin into a folder on this machine (the VOD SDK stand-in's storage).
 * mvn -q test -Dtest=UniAppHostExample -Dvideo=PATH; without -Dvideo it writes a small sample file.
 */
@RunWith(RobolectricTestRunner::class)
class UniAppHostExample {
    private fun base64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    @Test fun run() = runBlocking {
        // The host hands its activity, and with it the activity's results, to UTSAndroid.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        val video = System.getProperty("video")?.let { File(it).absoluteFile }
            ?: File.createTempFile("sample", ".mp4").apply { writeBytes(ByteArray(2621440) { it.toByte() }) }

        // The page script's callback object prints each event.
        fun print(event: String) = UTSCallback { args -> println(event + ": " + args.joinToString { JSON.stringify(it) }) }
        val callback = UploadCallbackJSONObject().apply {
            onUploadStarted = print("onUploadStarted")
            onUploadProgress = print("onUploadProgress")
            onUploadSuccess = print("onUploadSuccess")
            onUploadFailed = print("onUploadFailed")
            onUploadTokenExpired = print("onUploadTokenExpired")
            onUploadRetry = print("onUploadRetry")
            onRetry = print("onRetry")
            onUploadRetryResume = print("onUploadRetryResume")
        }
        initUploadManagerByJs(UploadConfigJSONObject().apply { accessKeyId = "example"; accessKeySecret = "example" }, callback).await()

        // The user picks the file in the chooser.
        val selection = selectFileByJs()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        UTSAndroid.dispatchActivityResult(chooser.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        val picked = selection.await().files
        println("picked: " + picked)

        val item = addFileToUploadByJs(picked[0], video.name).await()
        val store = Files.createTempDirectory("vod").toUri()
        uploadFileByJs(FileItemJSONObject().apply {
            path = item.path; name = item.name; size = item.size; status = item.status; progress = item.progress
        }, UploadAuthDataJSONObject().apply {
            uploadAuth = base64("""{"ExpireUTCTime":"${Instant.now().plusSeconds(3600)}"}""")
            uploadAddress = base64("""{"Endpoint":"$store","Bucket":"example","FileName":"${video.name}"}""")
        }).await()
        while (getUploadStateByJs().status !in listOf("SUCCESS", "FAILED")) delay(20)
        println("state: " + getUploadStateByJs().status)

        // The device's decoder would give the first frame.
        ShadowMediaMetadataRetriever.addFrame(item.path, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        println("cover: " + getVideoCoverByJs(item.path).await().take(48) + "…")
        destroyUploadManagerByJs().await()
    }
}
