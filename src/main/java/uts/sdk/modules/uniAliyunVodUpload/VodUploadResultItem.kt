package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 视频上传结果：视频id与图片链接
 */
open class VodUploadResultItem(
    @JsonNotNull
    open var videoid: String,
    @JsonNotNull
    open var imageUrl: String
):UTSObject() {
}
