/*
 * Wraps the Alibaba Cloud VOD upload SDK for a uni-app plugin, keeping one shared upload client, a
 * map of upload credentials keyed by file path, and a mutable upload status object. Call
 * initUploadManager first: it builds the client and connects the caller's callback.
 * addFileToUpload then only builds a FileItem, and uploadFile validates it, queues it on the
 * client and starts the transfer. Pause, resume and stop forward to the client, and destroy drops
 * it. File picking, path clean-up and first-frame cover extraction are separate helpers, and the
 * ByJs functions turn JSON-shaped arguments into typed objects and promises into Deferreds.
 */
package uts.sdk.modules.uniAliyunVodUpload

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64

import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl
import com.alibaba.sdk.android.vod.upload.model.VodInfo

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.substring
import io.dcloud.uts.toDeferred

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Deferred

// 阿里云VOD上传SDK全局实例
var vodUploadClient: VODUploadClientImpl? = null

// 存储文件上传凭证映射
val fileAuthMap = Map<String, UploadAuthData>()

// 全局状态
var currentUploadState: UploadState = UploadState(status = "READY")

// UTS接口实现
// 添加上传监听回调设置
fun initUploadManager(config: UploadConfig, callback: UploadCallback): UTSPromise<Unit> {
    return UTSPromise<Unit>{ resolve, reject ->
    try {
        // 获取Android上下文
        val context = UTSAndroid.getUniActivity()?.applicationContext
        if (context == null) {
            reject("无法获取Android Context")
            return@UTSPromise
        }
        
        // 创建上传客户端
        vodUploadClient?.stop()
        // The previous client was stopped just above before being replaced, so calling init again
        // leaves a single active client in the shared variable.
        vodUploadClient = VODUploadClientImpl(context)
        
        // 设置回调
        val uploadCallback = MyVODUploadCallback(callback)
        // The caller's UploadCallback reaches the SDK only through this MyVODUploadCallback
        // instance handed to init.
        vodUploadClient!!.init(uploadCallback)
        
        // 设置其他客户端属性
        vodUploadClient!!.setRegion(config.region ?: "cn-beijing")
        vodUploadClient!!.setRecordUploadProgressEnabled(true)
        // 1048576 bytes is 1024 × 1024, so a 5,242,880-byte file is sent as 5 parts.
        vodUploadClient!!.setPartSize(1048576) // 1MB

        // Status becomes READY only when every setup step succeeded; on an exception the previous
        // status stays.
        updateState("READY")
        resolve(Unit)
    } catch (e: Throwable) {
        // Any exception from building or configuring the client is logged and turned into a string
        // rejection.
        console.error("[VOD] 初始化失败:", e)
        reject("初始化失败: " + e)
    }
}
}
// 添加文件到上传队列
fun addFileToUpload(filePath: String, fileName: String): UTSPromise<FileItem> {
return UTSPromise<FileItem>{ resolve, reject ->
    if (filePath == null) {
        reject("文件路径不能为空")
        return@UTSPromise
    }

    //视频文件内部采用的是绝对路径，这里需要传入视频的绝对路径
    val absolutePath = getAbsolutPath(filePath)
    val fileItem = FileItem(
        path = absolutePath,
        name = fileName,
        size = 0,
        mimeType = "video/*",
        status = "READY",
        progress = 0,
        videoId = null,
        errorMessage = null
    )
    // The promise resolves at once; nothing is queued on the client until uploadFile is called
    // with this item.
    resolve(fileItem)
}
}
// 开始上传
fun startUpload(): UTSPromise<Unit> {
    // 这里只做日志记录，实际上传在uploadFile方法中
    console.log("[AliyunVodUpload-Android] startUpload被调用")
    // Resolves immediately without touching the client.
    return UTSPromise.resolve()
}

// 上传单个文件
fun uploadFile(fileItem: FileItem, authData: UploadAuthData): UTSPromise<Unit> {
    return UTSPromise<Unit>{ resolve, reject ->
    try {
        // The shared client is read once into a local, so the rest of this call uses that snapshot
        // even if init or destroy replace the variable.
        val client = vodUploadClient
        if (client == null) {
            // Each validation failure sets the shared status to FAILED before rejecting.
            updateState("FAILED")
            reject("上传客户端未初始化")
            return@UTSPromise
        }
        
        // 确保文件路径有效
        if (fileItem.path == null) {
            updateState("FAILED")
            reject("文件路径无效")
            return@UTSPromise
        }

        // 验证上传凭证有效性
        if (authData.uploadAuth == null) {
            updateState("FAILED")
            reject("上传凭证无效")
            return@UTSPromise
        }

        // 存储上传凭证
        fileAuthMap.set(fileItem.path, authData)

        // The credentials were stored just above under the file path, so uploading the same path
        // again overwrites that entry. The VodInfo is left empty, so no title or other metadata is
        // set.
        val vodInfo = VodInfo()
        client?.addFile(fileItem.path, vodInfo)

        // 开始上传
        client?.start()
        
        // The promise settles once start() returns, not when the transfer ends.
        resolve(Unit)
    } catch (e: Throwable) {
        console.error("[VOD] 上传失败:", e)
        // Unlike the validation failures above, an exception here does not change the shared
        // status.
        reject("上传失败: " + e)
    }
}
}
// 暂停上传
fun pauseUpload(): UTSPromise<Unit> {
return UTSPromise<Unit>{ resolve, reject ->
    val client = vodUploadClient
    // With no client this does nothing and still resolves; resume and stop below behave the same
    // way.
    client?.pause()

    resolve(Unit)
}
}
// 继续上传
fun resumeUpload(): UTSPromise<Unit> {
    return UTSPromise<Unit>{ resolve, reject ->
        val client = vodUploadClient
        client?.resume()
        resolve(Unit)
    }
}

// 停止上传
fun stopUpload(): UTSPromise<Unit> {
    return UTSPromise<Unit>{ resolve, reject ->
        val client = vodUploadClient
        client?.stop()

        resolve(Unit)
    }
}
// 销毁上传管理器
fun destroyUploadManager(): UTSPromise<Unit> {
// The client is stopped, then it and the stored credentials are dropped; the state is left as it was.
vodUploadClient?.stop()
vodUploadClient = null
fileAuthMap.clear()
// After this, uploadFile rejects with the uninitialised-client error until initUploadManager runs
// again.
return UTSPromise.resolve()
}
// 选择文件（返回文件路径）
fun selectFile(): UTSPromise<FileSelectionResult> {
return UTSPromise<FileSelectionResult>{ resolve, reject ->
    console.log("[AliyunVodUpload-Android] 使用Android原生Intent选择文件")
    
    try {
        // 使用Android原生Intent选择文件
        val uniActivity = UTSAndroid.getUniActivity()
        if (uniActivity == null) {
            reject(UTSError("无法获取Activity上下文"))
            return@UTSPromise
        }
        
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"  // 选择所有类型文件
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        
        // 创建选择器
        val chooser = Intent.createChooser(intent, "选择文件")
        
        // 监听Activity返回结果
        UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
            if ((requestCode as Int) == 1001) {
                // Only request code 1001, the one passed to startActivityForResult below, is
                // handled. Any non-OK result, such as a cancel, resolves with an empty file list
                // rather than rejecting.
                if ((resultCode as Int) == Activity.RESULT_OK) {
                    val uri = data!!.data
                    
                    if (uri != null) {
                        // 获取文件路径
                        val filePath = getFilePathFromUri(uniActivity, uri)
                        
                        if (filePath != null && !filePath.startsWith("content://")) {
                            // 直接返回文件路径
                            resolve(FileSelectionResult(
                                files = _uA(filePath)
                            ))
                        } else {
                            reject(UTSError("文件选择问题：无法获取真实文件路径"))
                        }
                    }
                } else {
                    // 用户取消选择，返回空结果
                    resolve(FileSelectionResult(
                        files = UTSArray()
                    ))
                }
            }
        }
        
        // 使用 startActivityForResult
        uniActivity.startActivityForResult(chooser, 1001)
        
    } catch (e: Throwable) {
        // This covers failures while registering the listener or launching the chooser.
        console.error("[AliyunVodUpload-Android] 文件选择器启动失败:", e)
        reject(UTSError("文件选择失败: " + e))
    }
}
}
// 根据uri获取真实路径
fun getFilePathFromUri(context: Context, uri: Uri): String {
    try {
        // 查询文件路径
        val cursor = context.getContentResolver().query(uri, null, null, null, null)
        // Only the first row of the query result is read, and the path is taken from its "_data"
        // column.
        if (cursor != null && cursor.moveToFirst()) {
            // 获取文件路径
            val columnIndex = cursor.getColumnIndex("_data")
            // If the column is absent, the code drops to the fallback below and returns the URI
            // string unchanged.
            if (columnIndex >= 0) {
                val filePath = cursor.getString(columnIndex)
                cursor.close()
                return filePath
            }
        }
        // The cursor is closed on the fallback path as well as after a successful read.
        if (cursor != null) {
            cursor.close()
        }

        // 如果无法获取真实路径，则返回原始Uri字符串
        return uri.toString()
    } catch (e: Throwable) {
        // Exceptions from the query also fall back to the URI string, so this function returns a
        // string in every case.
        console.error("[VOD] URI转换失败:", e)
        return uri.toString()
    }
}
// 获取视频封面（使用MediaMetadataRetriever）
fun getVideoCover(videoPath: String): UTSPromise<String> {
    return UTSPromise<String>{ resolve, reject ->
        if (videoPath == null) {
            reject(UTSError("视频路径不能为空"))
            return@UTSPromise
        }
        console.log("原始地址：videoPath=" + videoPath)
        // Declared outside the try so the finally block can release it whatever happens.
        var retriever: MediaMetadataRetriever? = null
        try {
            // 创建MediaMetadataRetriever实例
            retriever = MediaMetadataRetriever()

            val absolutePath = getAbsolutPath(videoPath)
            console.log("处理后的纯绝对路径:", absolutePath)


            // 检查文件是否存在
            val file = File(absolutePath)
            // Checked before setDataSource so a missing path or a directory gives a clear
            // rejection message.
            if (!file.exists() || !file.isFile()) {
                console.log("视频文件不存在")
                reject(UTSError("视频文件不存在: " + absolutePath))
                return@UTSPromise
            }

            // 设置数据源
            retriever.setDataSource(absolutePath)

            // 获取第一帧
            val bitmap = retriever.getFrameAtTime(0) as Bitmap


            // 转换为Base64
            val baos = ByteArrayOutputStream()
            // The frame is JPEG-compressed at quality 80. NO_WRAP keeps the Base64 on one line, so
            // the data URL below has no line breaks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            val base64String = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            val dataUrl = "data:image/jpeg;base64," + base64String

            resolve(dataUrl)
        } catch (e: Throwable) {
            reject(UTSError("获取封面失败: " + e.message))
        } finally {
            // 释放资源
            if (retriever != null) {
                try {
                    // Errors from release are only logged, so they cannot replace a result that
                    // was already resolved or rejected.
                    retriever.release()
                } catch (e: Throwable) {
                    console.warn("释放MediaMetadataRetriever失败:", e)
                }
            }
        }
    }
}

//根据通用的绝对路径，获取纯绝对路径
fun getAbsolutPath(videoPath:String):String{
    console.log("getAbsolut  原始路径:", videoPath)
    var absolutePath = videoPath
    if (absolutePath.startsWith("file://")) {
        absolutePath = absolutePath.substring(7)
    }
    console.log("处理后的纯绝对路径:", absolutePath)

    return absolutePath;
}
// 获取上传状态
fun getUploadState(): UploadState {
// This returns the shared object itself, and updateState changes its status in place, so a caller
// holding it sees later changes.
return currentUploadState
}

fun debugTest(): String {
    return ""
}


fun updateState(status:String) {
    // The field is changed on the existing object rather than by assigning a new UploadState.
    currentUploadState.status = status
    // 记录状态更新
    console.log("[VOD] 状态更新:", currentUploadState.status)
}
/**
 * Copies the JSON config fields into an UploadConfig and wraps each JSON callback in a lambda that
 * forwards the same arguments.
 */
suspend fun initUploadManagerByJs(config: UploadConfigJSONObject,callback: UploadCallbackJSONObject): Deferred<Unit> {
	return initUploadManager(
		UploadConfig(
			authType = config.authType,
			region = config.region,
			accessKeyId = config.accessKeyId,
			accessKeySecret = config.accessKeySecret,
			secretToken = config.secretToken,
			expireTime = config.expireTime
		),
		UploadCallback(
			onUploadSuccess = fun (file: FileItem, result: VodUploadResultItem) {
				callback.onUploadSuccess(file, result)
			},
			onUploadFailed = fun (file: FileItem, code: String, message: String) {
				callback.onUploadFailed(file, code, message)
			},
			onUploadProgress = fun (file: FileItem, loaded: Number, total: Number) {
				callback.onUploadProgress(file, loaded, total)
			},
			onUploadTokenExpired = fun (): UTSPromise<UploadAuthData> {
				// The promise returned by the JSON callback is cast to the typed UploadAuthData
				// promise.
				return callback.onUploadTokenExpired() as UTSPromise<UploadAuthData>
			},
			onUploadRetry = fun (code: String, message: String) {
				callback.onUploadRetry(code, message)
			},
			onRetry = fun (code: String, message: String) {
				callback.onRetry(code, message)
			},
			onUploadRetryResume = fun () {
				callback.onUploadRetryResume()
			},
			onUploadStarted = fun (file: FileItem) {
				callback.onUploadStarted(file)
			}
		)
	).toDeferred()
}
suspend fun addFileToUploadByJs(filePath: String,fileName: String): Deferred<FileItem> {
	return addFileToUpload(
		filePath = filePath,
		fileName = fileName
	).toDeferred()
}
/**
 * This and the other suspend ByJs wrappers only convert the promise from the matching function
 * into a Deferred.
 */
suspend fun startUploadByJs(): Deferred<Unit> {
	return startUpload().toDeferred()
}
/**
 * Each JSON field is copied one by one into a typed FileItem and UploadAuthData before delegating.
 */
suspend fun uploadFileByJs(fileItem: FileItemJSONObject,authData: UploadAuthDataJSONObject): Deferred<Unit> {
	return uploadFile(
		fileItem = FileItem(
			path = fileItem.path,
			name = fileItem.name,
			size = fileItem.size,
			mimeType = fileItem.mimeType,
			status = fileItem.status,
			progress = fileItem.progress,
			videoId = fileItem.videoId,
			errorMessage = fileItem.errorMessage
		),
		authData = UploadAuthData(
			videoId = authData.videoId,
			uploadAuth = authData.uploadAuth,
			uploadAddress = authData.uploadAddress,
			accessKeyId = authData.accessKeyId,
			accessKeySecret = authData.accessKeySecret,
			securityToken = authData.securityToken,
			expireTime = authData.expireTime,
			storageLocation = authData.storageLocation
		)
	).toDeferred()
}
suspend fun pauseUploadByJs(): Deferred<Unit> {
	return pauseUpload().toDeferred()
}
suspend fun resumeUploadByJs(): Deferred<Unit> {
	return resumeUpload().toDeferred()
}
suspend fun stopUploadByJs(): Deferred<Unit> {
	return stopUpload().toDeferred()
}
suspend fun destroyUploadManagerByJs(): Deferred<Unit> {
	return destroyUploadManager().toDeferred()
}
suspend fun selectFileByJs(): Deferred<FileSelectionResult> {
	return selectFile().toDeferred()
}
/**
 * The synchronous wrappers here and below return the underlying function's result directly, with
 * no conversion.
 */
fun getFilePathFromUriByJs(context: Context,uri: Uri): String {
	return getFilePathFromUri(
		context = context,
		uri = uri
	)
}
suspend fun getVideoCoverByJs(videoPath: String): Deferred<String> {
	return getVideoCover(
		videoPath = videoPath
	).toDeferred()
}
fun getAbsolutPathByJs(videoPath: String): String {
	return getAbsolutPath(
		videoPath = videoPath
	)
}
fun getUploadStateByJs(): UploadState {
	return getUploadState()
}
fun debugTestByJs(): String {
	return debugTest()
}
