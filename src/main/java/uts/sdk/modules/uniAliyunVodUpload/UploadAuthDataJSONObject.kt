package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.UTSJSONObject

/**
 * Mirrors UploadAuthData's fields; reading a lateinit field before assignment throws.
 */
open class UploadAuthDataJSONObject : UTSJSONObject() {
    var videoId: String? = null
    lateinit var uploadAuth: String
    lateinit var uploadAddress: String
    var accessKeyId: String? = null
    var accessKeySecret: String? = null
    var securityToken: String? = null
    var expireTime: String? = null
    var storageLocation: String? = null
}
