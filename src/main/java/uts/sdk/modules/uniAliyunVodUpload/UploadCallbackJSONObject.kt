/*
 * Holds eight upload event callbacks in a UTSJSONObject subclass. Each one is lateinit, so it must
 * be assigned before it is read.
 */
package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 上传回调类型定义
 */
open class UploadCallbackJSONObject : UTSJSONObject() {
    /**
     * A lateinit field has no default value, so reading any of these callbacks before assignment
     * throws UninitializedPropertyAccessException.
     */
    public lateinit var onUploadStarted: UTSCallback;

    public lateinit var onUploadTokenExpired: UTSCallback;

    public lateinit var onRetry: UTSCallback;

    public lateinit var onUploadRetry: UTSCallback;

    public lateinit var onUploadRetryResume: UTSCallback;

    public lateinit var onUploadSuccess: UTSCallback;

    public lateinit var onUploadFailed: UTSCallback;

    public lateinit var onUploadProgress: UTSCallback;

}
