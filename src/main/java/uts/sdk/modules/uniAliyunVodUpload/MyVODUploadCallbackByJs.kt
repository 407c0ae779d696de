/*
 * Adapts a JS-side callback object to MyVODUploadCallback by wrapping each of its functions in an
 * UploadCallback lambda. When no object is given, null is passed instead, so only state updates
 * and logging happen. Each ByJs method forwards to the handler of the same name, giving
 * JS-callable entry points into the same logic.
 */
package uts.sdk.modules.uniAliyunVodUpload

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult

import io.dcloud.uts.UTSPromise

/**
 * The lambdas are positional and must follow the constructor order of UploadCallback: success,
 * failed, progress, token expired, retry, onRetry, retry resume, started.
 */
class MyVODUploadCallbackByJs(
  uploadCallback: UploadCallbackJSONObject?
) : MyVODUploadCallback(
  if (uploadCallback != null) 
    UploadCallback(
      { item, vodResult ->
        return@UploadCallback uploadCallback.onUploadSuccess.invoke(item, vodResult)
      },
      { item, code, message ->
        return@UploadCallback uploadCallback.onUploadFailed.invoke(item, code, message)
      },
      { item, uploadedSize, totalSize ->
        return@UploadCallback uploadCallback.onUploadProgress.invoke(item, uploadedSize, totalSize)
      },
      {
        // The cast checks only the UTSPromise class, not its type argument. A non-promise result
        // throws ClassCastException inside onUploadTokenExpired, which does not catch it.
        return@UploadCallback uploadCallback.onUploadTokenExpired.invoke() as UTSPromise<UploadAuthData>
      },
      { code, message ->
        return@UploadCallback uploadCallback.onUploadRetry.invoke(code, message)
      },
      { code, message ->
        return@UploadCallback uploadCallback.onRetry.invoke(code, message)
      },
      {
        return@UploadCallback uploadCallback.onUploadRetryResume.invoke()
      },
      { item ->
        return@UploadCallback uploadCallback.onUploadStarted.invoke(item)
      }
    ) else null
)
{
  
  // The overloads mirror both onUploadSucceed variants, and only the two-argument one reaches the
  // success hook.
  fun onUploadSucceedByJs(info: UploadFileInfo) {
    return this.onUploadSucceed(info)
  }
  
  fun onUploadSucceedByJs(info: UploadFileInfo, result: VodUploadResult) {
    return this.onUploadSucceed(info, result)
  }
  
  fun onUploadFailedByJs(info: UploadFileInfo, code: String, message: String) {
    return this.onUploadFailed(info, code, message)
  }
  
  fun onUploadProgressByJs(info: UploadFileInfo, uploadedSize: Long, totalSize: Long) {
    return this.onUploadProgress(info, uploadedSize, totalSize)
  }
  
  fun onUploadTokenExpiredByJs() {
    return this.onUploadTokenExpired()
  }
  
  fun onUploadRetryByJs(code: String, message: String) {
    return this.onUploadRetry(code, message)
  }
  
  fun onUploadRetryResumeByJs() {
    return this.onUploadRetryResume()
  }
  
  fun onUploadStartedByJs(info: UploadFileInfo) {
    return this.onUploadStarted(info)
  }

}
