// Stand-in for Aliyun's VOD upload SDK (no registry serves it): the events that VODUploadClientImpl
// reports while it uploads.
package com.alibaba.sdk.android.vod.upload

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult

open class VODUploadCallback {
    open fun onUploadSucceed(info: UploadFileInfo) {}

    open fun onUploadSucceed(info: UploadFileInfo, result: VodUploadResult) {}

    open fun onUploadFailed(info: UploadFileInfo, code: String, message: String) {}

    open fun onUploadProgress(info: UploadFileInfo, uploadedSize: Long, totalSize: Long) {}

    open fun onUploadTokenExpired() {}

    open fun onUploadRetry(code: String, message: String) {}

    open fun onUploadRetryResume() {}

    open fun onUploadStarted(info: UploadFileInfo) {}
}
