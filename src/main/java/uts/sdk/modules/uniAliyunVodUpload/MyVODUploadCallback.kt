/*
 * Turns the events of the Aliyun VOD upload SDK into calls on an optional UploadCallback and into
 * status strings passed to updateState. Each file event first turns UploadFileInfo into a FileItem
 * with createFileItem, then calls the matching hook, then records "UPLOADING", "SUCCESS" or
 * "FAILED". On token expiry, the hook's promise supplies new UploadAuthData, which updateAuth
 * applies to every file that the shared vodUploadClient lists before it resumes the client. On
 * start, any credentials held in fileAuthMap for that file path are set on the client.
 */
package uts.sdk.modules.uniAliyunVodUpload

import com.alibaba.sdk.android.vod.upload.VODUploadCallback
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.includes
import io.dcloud.uts.minus
import io.dcloud.uts.split

open class MyVODUploadCallback(
  uploadCallback : UploadCallback?
) : VODUploadCallback() {
  
  /**
   * Every handler reaches this through safe calls, so a null callback still lets the state updates
   * run.
   */
  private var callback: UploadCallback? = null
  
  init {
    console.log("MyVODUploadCallback初始化，上传回调是否存在：", uploadCallback != null)
    callback = uploadCallback
  }
  
  /**
   * This overload records SUCCESS without calling any hook.
   */
  override fun onUploadSucceed(info: UploadFileInfo) {
    // 调用核心上传成功处理
    updateState("SUCCESS")
  }
  
  
  /**
   * The hook call and the SUCCESS update share one try block, so if the hook throws,
   * updateState("SUCCESS") is skipped and the error is only logged.
   */
  override fun onUploadSucceed(info: UploadFileInfo, result: VodUploadResult) {
    console.log("[VOD] 上传成功:", info.filePath)
    
 
      try {
        // 打印参数
        console.log("[VOD] 回调参数 UploadFileInfo:", JSON.stringify(info))
        console.log("[VOD] 回调参数 VodUploadResult:", JSON.stringify(result))
        
        // 创建符合规范的参数
        val fileItem = createFileItem(info)
        val vodResult = createVodUploadResultItem(result)
        
        console.log("[VOD] 回调参数 fileItem:", JSON.stringify(fileItem))
        console.log("[VOD] 回调参数 vodResult:", JSON.stringify(vodResult))
        
        // 安全调用回调（添加空值检查）
        callback?.onUploadSuccess?.invoke(fileItem, vodResult)
        
        updateState("SUCCESS")
        console.log("[VOD] 回调参数 onUploadSucceed end")
      } catch (e: Throwable) {
        console.error("[VOD] 执行回调异常:", e)
      }
  }
  
  override fun onUploadFailed(
    info: UploadFileInfo,
    code: String,
    message: String
  ) {
    console.error("[VOD] 上传失败:", code, message)
    // There is no try here, so an exception from the hook passes to the caller and
    // updateState("FAILED") does not run.
    callback?.onUploadFailed?.invoke(createFileItem(info), code, message)
    updateState("FAILED")
  }
  
  override fun onUploadProgress(
    info: UploadFileInfo,
    uploadedSize: Long,
    totalSize: Long
  ) {
    try {
      // The Long sizes reach the hook's Number parameters unchanged, for example 512000 of 1024000
      // bytes.
      callback?.onUploadProgress?.invoke(
        createFileItem(info),
        uploadedSize,
        totalSize
      )
      
      updateState("UPLOADING")
    } catch (e: Throwable) {
      console.error("[VOD] 进度处理错误:", e)
    }
  }
  
  override fun onUploadTokenExpired() {
    console.log("[VOD] 凭证过期")
    // The state goes to FAILED before new credentials are requested. Only a resolved promise leads
    // to updateAuth and resume, and a rejection is just logged.
    updateState("FAILED")
    callback?.onUploadTokenExpired?.invoke()?.then<Unit>{ data ->
        updateAuth(data)
    }?.`catch`(fun(e: Throwable) {
        console.error("[VOD] 获取新凭证失败:", e)
    })
  }
  
  override fun onUploadRetry(code: String, message: String) {
    console.warn("[VOD] 上传重试: $code - $message")
    
  }
  
  override fun onUploadRetryResume() {
    console.log("[VOD] 上传恢复")
    callback?.onUploadRetryResume?.invoke()
    updateState("UPLOADING")
  }
  
  open override fun onUploadStarted(info: UploadFileInfo) {
    console.log("[VOD] 开始上传:", info.filePath)
    console.log("this.callback:", JSON.stringify(this.callback))
    
    console.log("this.callback?.onUploadStarted=" + (UTSAndroid.`typeof`(this.callback?.onUploadStarted) === "function"))
    val item = createFileItem(info)
    console.log("[VOD] 准备调用Vue的onUploadStarted，参数:", JSON.stringify(item))
    // The property is a var and cannot be smart-cast, so a local copy allows the non-null call
    // below.
    val callback = this.callback
    if (callback != null && callback.onUploadStarted != null) {
      console.log("[VOD] onUploadStarted 所有条件成立 触发回调函数")
       callback.onUploadStarted.invoke(item)
    }
    updateState("UPLOADING")
    val vodClient = vodUploadClient
    val filePath = info.filePath
    // 若该文件已有保存的凭证，则设置到上传客户端
    if (fileAuthMap.has(filePath!!)) {
      val authData = fileAuthMap.get(filePath)
      authData?.let {
        vodClient?.setUploadAuthAndAddress(info, authData.uploadAuth, authData.uploadAddress)
      }
    }
  }
  private fun createFileItem(info: UploadFileInfo): FileItem {
    return try {
      
      val filePath = info?.filePath ?: ""
      val separator = if(filePath.includes("\\")) "\\" else "/"
      // 安全分割文件名
      val fileParts = if (UTSAndroid.`typeof`(filePath) === "string") filePath.split(separator) else UTSArray<String>()

      FileItem(
        filePath,
        if (fileParts.length > 0) fileParts.get(fileParts.length - 1) else "unknown",
        0,
        "video/*",
        "UPLOADING",
        0,
        null,
        null
      )
    } catch (e: Throwable) {
      console.error("[VOD] createFileItem 异常:", e)
      // 返回安全默认值
      FileItem(
        "error",
        "error",
        0,
        "video/*",
        "UPLOADING",
        0,
        null,
        null
      )
    }
  }


  
  /**
   * A null result gives empty strings.
   */
  private fun createVodUploadResultItem(result: VodUploadResult?): VodUploadResultItem {
    return try {
      // 字段安全转换
      VodUploadResultItem(
        videoid =  result?.videoid ?: "",
        imageUrl = result?.imageUrl ?: ""
      )
    } catch (e: Throwable) {
      // If building the item throws, it falls back to videoid "videoId" and imageUrl "error".
      console.error("[VOD] createVodUploadResultItem 异常:", e)
      VodUploadResultItem(
        videoid = "videoId",
        imageUrl = "error"
      )
    }
  }
  /**
   * It returns silently when there is no client. Every listed file with a non-null path gets the
   * same auth and address, and resume runs only after all of them are set.
   */
  private fun updateAuth(authData: UploadAuthData) {
    val vodClient = vodUploadClient ?: return
    
    try {
      // 直接使用VodUploadClient更新凭证
      vodClient.listFiles()?.forEach { fileInfo ->
        fileInfo.filePath?.let {
          vodClient.setUploadAuthAndAddress(fileInfo, authData.uploadAuth, authData.uploadAddress)
        }
      }
      vodClient.resume()
    } catch (e: Throwable) {
      console.error("[VOD] 更新凭证失败:", e)
    }
  }

}
