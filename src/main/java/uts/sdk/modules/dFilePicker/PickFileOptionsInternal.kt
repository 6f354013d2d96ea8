package uts.sdk.modules.dFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Typed option bag for picking files. Every field is optional, and null means the caller left it
 * unset. The success, fail and complete callbacks are only stored here and are never invoked by
 * this class.
 */
@Suppress("UNCHECKED_CAST")
class PickFileOptionsInternal(
    multiple: Boolean? = null, // 是否允许选择多个文件
    maxSize: Number? = null, // 文件大小限制
    extensions: UTSArray<String>? = null, // 文件扩展名过滤，如 ["jpg", "png"]
    mimeTypes: UTSArray<String>? = null, // MIME类型过滤，如 ["image/jpeg", "image/png"]
    success: ((res:PickFileResult)->Unit)? = null, // 选择文件成功回调
    fail: ((error:PickFileError)->Unit)? = null, // 选择文件失败回调
    complete: ((res:UTSObject)->Unit)? = null, // 选择文件完成回调
)  : UTSObject(){
    /* 是否允许选择多个文件 */
    var multiple: Boolean? = multiple
    /* 文件大小限制 */
    var maxSize: Number? = maxSize
    /* 文件扩展名过滤，如 ["jpg", "png"] */
    var extensions: UTSArray<String>? = extensions
    /* MIME类型过滤，如 ["image/jpeg", "image/png"] */
    var mimeTypes: UTSArray<String>? = mimeTypes
    /* 选择文件成功回调 */
    var success: ((res:PickFileResult)->Unit)? = success
    /* 选择文件失败回调 */
    var fail: ((error:PickFileError)->Unit)? = fail
    /* 选择文件完成回调 */
    var complete: ((res:UTSObject)->Unit)? = complete
}
