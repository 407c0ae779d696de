/*
 * Declares the eight app hooks as non-null function properties, so building one requires every
 * hook. onUploadTokenExpired must return a promise that resolves to new UploadAuthData, and the
 * progress sizes are typed as Number.
 */
package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSPromise

open class UploadCallback (
  open var onUploadSuccess: (fileItem: FileItem, vodResult: VodUploadResultItem) -> Unit,
  open var onUploadFailed: (fileItem: FileItem, code: String, message: String) -> Unit,
  open var onUploadProgress: (fileItem: FileItem, uploadedSize: Number, totalSize: Number) -> Unit,
  open var onUploadTokenExpired: () -> UTSPromise<UploadAuthData>,
  open var onUploadRetry: (code: String, message: String) -> Unit,
  open var onRetry: (code: String, message: String) -> Unit,
  open var onUploadRetryResume: () -> Unit,
  open var onUploadStarted: (fileItem: FileItem) -> Unit
): UTSObject()
