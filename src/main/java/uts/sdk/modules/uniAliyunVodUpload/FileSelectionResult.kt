package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * File selection result
 */
open class FileSelectionResult (
  @JsonNotNull
  open var files: UTSArray<String>
) : UTSObject()
