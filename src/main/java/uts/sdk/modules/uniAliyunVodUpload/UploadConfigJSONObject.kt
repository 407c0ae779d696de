/*
 * Carries upload credentials and settings as a UTSJSONObject. Its optional fields default to null.
 */
package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.UTSJSONObject

/**
 * 上传配置类型定义
 */
open class UploadConfigJSONObject : UTSJSONObject() {
    /** 认证方式 */
    public var authType: Number? = null;

    public var region: String? = null;

    /**
     * Both key fields are lateinit, so reading either one while unset throws.
     */
    public lateinit var accessKeyId: String;

    public lateinit var accessKeySecret: String;

    public var secretToken: String? = null;

    public var expireTime: String? = null;

}
