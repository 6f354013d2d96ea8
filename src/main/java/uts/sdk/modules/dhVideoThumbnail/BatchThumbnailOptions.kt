package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Options for batch thumbnail extraction. All fields are nullable, and this class applies no
 * defaults for size, quality or aspect ratio. times gives explicit points in milliseconds.
 * interval and count describe evenly spaced capture instead.
 */
@Suppress("UNCHECKED_CAST")
class BatchThumbnailOptions(
    videoPath: String? = null, // 视频路径，支持本地路径、HTTP URL
    times: UTSArray<Number>? = null, // 指定截取时间点数组（毫秒）
    interval: Number? = null, // 等间隔截取间隔
    count: Number? = null, // 等间隔截取总帧数
    width: Number? = null, // 缩略图宽度
    height: Number? = null, // 缩略图高度
    quality: Number? = null, // JPEG 质量
    keepAspectRatio: Boolean? = null, // 是否保持宽高比
    success: ((res:BatchThumbnailResult)->Unit)? = null, // 成功回调
    fail: ((err:ThumbnailFail)->Unit)? = null, // 失败回调
    complete: (()->Unit)? = null, // 完成回调
)  : UTSObject(){
    /* 视频路径，支持本地路径、HTTP URL */
    var videoPath: String? = videoPath
    /* 指定截取时间点数组（毫秒） */
    var times: UTSArray<Number>? = times
    /* 等间隔截取间隔 */
    var interval: Number? = interval
    /* 等间隔截取总帧数 */
    var count: Number? = count
    /* 缩略图宽度 */
    var width: Number? = width
    /* 缩略图高度 */
    var height: Number? = height
    /* JPEG 质量 */
    var quality: Number? = quality
    /* 是否保持宽高比 */
    var keepAspectRatio: Boolean? = keepAspectRatio
    /* 成功回调 */
    var success: ((res:BatchThumbnailResult)->Unit)? = success
    /* 失败回调 */
    var fail: ((err:ThumbnailFail)->Unit)? = fail
    /* 完成回调 */
    var complete: (()->Unit)? = complete
}
