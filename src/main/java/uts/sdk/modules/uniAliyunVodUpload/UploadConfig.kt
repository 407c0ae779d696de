package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 上传配置类型定义
 */
open class UploadConfig (
    /** 认证方式 */
    open var authType: Number? = null,
    open var region: String? = null,
    @JsonNotNull
    open var accessKeyId: String,
    @JsonNotNull
    open var accessKeySecret: String,
    open var secretToken: String? = null,
    open var expireTime: String? = null,
) : UTSObject() {

}
