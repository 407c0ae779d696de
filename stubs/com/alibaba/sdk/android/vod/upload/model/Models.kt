// Stand-in for Aliyun's VOD upload SDK (no registry serves it): the queued file, its metadata and
// the result of its upload.
package com.alibaba.sdk.android.vod.upload.model

class UploadFileInfo(val filePath: String, val vodInfo: VodInfo) {
    var uploadAuth: String? = null
    var uploadAddress: String? = null
    var status = "INIT"
}

/** Title, tags and the like; the plugin sends it empty. */
class VodInfo

class VodUploadResult(val videoid: String, val imageUrl: String)
