/*
 * Wraps a single, non-nullable upload status string in a UTSObject.
 */
package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UploadState(@JsonNotNull
open var status: String) : UTSObject(){
}
