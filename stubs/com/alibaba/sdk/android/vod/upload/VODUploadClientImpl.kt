// Stand-in for Aliyun's VOD upload SDK (no registry serves it, and VOD's storage can't be reached):
// it uploads for real into a folder on this machine. Credentials have VOD's shape, Base64 of JSON:
// the upload address gives Endpoint (the file: URL of that folder), Bucket and FileName, and the
// upload auth gives ExpireUTCTime.
package com.alibaba.sdk.android.vod.upload

import android.content.Context
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodInfo
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class VODUploadClientImpl(context: Context) {
    @JvmField var callback: VODUploadCallback? = null
    @JvmField var region: String? = null
    @JvmField var recordUploadProgressEnabled = false
    @JvmField var partSize = 1024L * 1024
    private val files = CopyOnWriteArrayList<UploadFileInfo>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private val lock = Object()
    @Volatile private var paused = false
    @Volatile private var stopped = false

    fun init(callback: VODUploadCallback) {
        this.callback = callback
    }

    fun setRegion(region: String) {
        this.region = region
    }

    fun setRecordUploadProgressEnabled(enabled: Boolean) {
        recordUploadProgressEnabled = enabled
    }

    fun setPartSize(partSize: Long) {
        this.partSize = partSize
    }

    fun addFile(filePath: String, vodInfo: VodInfo) {
        files.add(UploadFileInfo(filePath, vodInfo))
    }

    fun listFiles(): List<UploadFileInfo> = files

    fun setUploadAuthAndAddress(info: UploadFileInfo, uploadAuth: String, uploadAddress: String) {
        info.uploadAuth = uploadAuth
        info.uploadAddress = uploadAddress
    }

    /** Returns at once; the files not yet started are uploaded one after another on the worker. */
    fun start() {
        synchronized(lock) { stopped = false }
        worker.execute { files.filter { it.status == "INIT" }.forEach(::upload) }
    }

    /** Halts after the part in hand. */
    fun pause() = synchronized(lock) { paused = true }

    fun resume() = synchronized(lock) {
        paused = false
        lock.notifyAll()
    }

    fun stop() = synchronized(lock) {
        stopped = true
        lock.notifyAll()
    }

    private fun upload(info: UploadFileInfo) {
        if (stopped) return
        info.status = "UPLOADING"
        val callback = callback!!
        callback.onUploadStarted(info)
        val source = File(info.filePath)
        val address = info.uploadAddress
        if (address == null || info.uploadAuth == null) return fail(info, "NoUploadAuth", "no upload auth and address for " + info.filePath)
        if (!source.canRead()) return fail(info, "FileNotExist", "cannot read " + info.filePath)
        try {
            val place = decode(address)
            val target = File(File(File(URI(place.getString("Endpoint"))), place.getString("Bucket")), place.getString("FileName"))
            target.parentFile!!.mkdirs()
            val md5 = MessageDigest.getInstance("MD5")
            val part = ByteArray(partSize.toInt())
            val total = source.length()
            var uploaded = 0L
            source.inputStream().use { input ->
                target.outputStream().use { output ->
                    while (uploaded < total) {
                        if (!readyToSend(info)) {
                            info.status = "CANCELED"
                            return
                        }
                        val length = input.readNBytes(part, 0, part.size)
                        output.write(part, 0, length)
                        md5.update(part, 0, length)
                        uploaded += length
                        callback.onUploadProgress(info, uploaded, total)
                    }
                }
            }
            info.status = "SUCCESS"
            // Unlike the VOD service, which assigns the video ID itself, this stub makes it the
            // MD5 hex of the file's bytes and reports the stored file's file: URL as imageUrl.
            val videoId = md5.digest().joinToString("") { "%02x".format(it) }
            callback.onUploadSucceed(info, VodUploadResult(videoId, target.toURI().toString()))
        } catch (e: Exception) {
            fail(info, "UploadFailed", e.toString())
        }
    }

    /** Waits while paused, and asks for new credentials while the auth has expired; false once stopped. */
    private fun readyToSend(info: UploadFileInfo): Boolean {
        while (true) {
            synchronized(lock) {
                while (paused && !stopped) lock.wait()
                if (stopped) return false
            }
            if (Instant.parse(decode(info.uploadAuth!!).getString("ExpireUTCTime")).isAfter(Instant.now())) return true
            pause()
            callback!!.onUploadTokenExpired()
        }
    }

    private fun decode(credential: String) = JSONObject(String(Base64.getDecoder().decode(credential)))

    private fun fail(info: UploadFileInfo, code: String, message: String) {
        info.status = "FAIL"
        callback!!.onUploadFailed(info, code, message)
    }
}
