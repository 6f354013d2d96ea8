/*
 * Holds two non-null arrays that BatchThumbnailRunnable fills together after each saved frame, so
 * equal indexes pair a path with its time.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

@Suppress("UNCHECKED_CAST")
class BatchThumbnailResult(
    paths: UTSArray<String>,
    times: UTSArray<Number>,
)  : UTSObject(){
    /* 缩略图文件路径数组，与 times 一一对应 */
    @JsonNotNull
    var paths: UTSArray<String> = paths
    /* 对应的截取时间点数组（毫秒） */
    @JsonNotNull
    var times: UTSArray<Number> = times
}
