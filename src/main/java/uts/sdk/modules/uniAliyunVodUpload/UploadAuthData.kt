/*
 * Carries the credentials that a token refresh returns. Only uploadAuth and uploadAddress are
 * required, and those two are the only fields that updateAuth passes to the client.
 */
package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UploadAuthData (
  open var videoId: String? = null,
  @JsonNotNull
  open var uploadAuth: String,
  @JsonNotNull
  open var uploadAddress: String,
  open var accessKeyId: String? = null,
  open var accessKeySecret: String? = null,
  open var securityToken: String? = null,
  open var expireTime: String? = null,
  open var storageLocation: String? = null
): UTSObject()
