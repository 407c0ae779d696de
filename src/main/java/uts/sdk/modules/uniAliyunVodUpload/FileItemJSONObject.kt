/*
 * Holds one file item's fields on a UTSJSONObject; path, name, size, status and progress are
 * lateinit, the rest nullable with null defaults.
 */
package uts.sdk.modules.uniAliyunVodUpload

import io.dcloud.uts.UTSJSONObject

open class FileItemJSONObject : UTSJSONObject() {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var path: String
    lateinit var name: String
    lateinit var size: Number
    var mimeType: String? = null
    lateinit var status: String
    lateinit var progress: Number
    var videoId: String? = null
    var errorMessage: String? = null
}
