package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * File item information
 */
open class FileItem (
  @JsonNotNull
  open var path: String,
  @JsonNotNull
  open var name: String,
  @JsonNotNull
  open var size: Number,
  open var mimeType: String? = null,
  @JsonNotNull
  open var status: String,
  @JsonNotNull
  open var progress: Number,
  open var videoId: String? = null,
  open var errorMessage: String? = null
) : UTSObject()
