/*
 * Wraps the picked files in a UTSObject whose files array is marked @JsonNotNull for
 * serialization.
 */
package uts.sdk.modules.dFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

@Suppress("UNCHECKED_CAST")
open class PickFileResult(
    files: UTSArray<FileInfo>,
)  : UTSObject(){
    /* 选择的文件列表 */
    @JsonNotNull
    var files: UTSArray<FileInfo> = files
}
