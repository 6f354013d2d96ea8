/*
 * Opens the system document picker from the current uni activity and turns the chosen content URIs
 * into FileInfo records, which reach the caller through success, fail and complete callbacks.
 * pickFile stores its options in the shared currentOptions slot and registers an activity-result
 * listener. It then builds the picker Intent from mimeTypes or the first extension and starts it
 * with REQUEST_CODE_PICK_FILE. When the result arrives, the listener takes and clears
 * currentOptions, so a later call replaces the options of an earlier call that has not been
 * answered. Each URI goes through getFileInfo, which reads name, size and type and may copy the
 * content into the cache directory, and then through checkFileConstraints; the first rejected file
 * ends the whole pick.
 */
package uts.sdk.modules.dFilePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toString

/**
 * Android 文件选择器实现
 */

// 文件选择使用的 requestCode
val REQUEST_CODE_PICK_FILE = 10086

// 当前待处理的选择器回调
var currentOptions: PickFileOptionsInternal? = null

/**
 * Results never come back as a return value; they arrive later through the callbacks in options,
 * and fail is called synchronously only when no activity is available.
 */
fun pickFile(options: PickFileOptionsInternal) {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        // Only fail is called on this path, not complete, unlike the failures in the result
        // listener below.
        options.fail?.invoke(PickFileError(
            code = 9020005,
            message = "activity not found"
        ))
        return
    }

    // 保存回调选项到全局变量
    currentOptions = options

    // 监听Activity结果
    UTSAndroid.onAppActivityResult(fun (requestCode: Int, resultCode: Int, data: Intent?) {
        console.log("onAppActivityResult called, requestCode: $requestCode, resultCode: $resultCode")
        // Results for other request codes belong to other activity launches and are ignored
        // without touching currentOptions.
        if (requestCode != REQUEST_CODE_PICK_FILE) return

        // Taking and clearing the pending options before any callback means a second delivery
        // finds null and returns, so the callbacks of one pick run at most once.
        val pendingOptions = currentOptions ?: run {
            console.log("currentOptions is null")
            return
        }
        currentOptions = null

        console.log("resultCode: $resultCode, data: ${if (data != null) "not null" else "null"}")

        // 检查是否取消
        if (resultCode != Activity.RESULT_OK) {
            // 返回值不是OK（包括CANCELED），视为用户取消
            console.log("resultCode is not OK, treating as cancel")
            // Any code other than RESULT_OK, not only RESULT_CANCELED, is reported as a user
            // cancel, and fail and complete both receive the same error object.
            val error = PickFileError(
                code = 9020005,
                message = "pickFile:fail user cancel"
            )
            pendingOptions.fail?.invoke(error)
            pendingOptions.complete?.invoke(error)
            return
        }

        if (data == null) {
            console.log("data is null, cannot process result")
            val error = PickFileError(
                code = 9020005,
                message = "pickFile:fail no data"
            )
            pendingOptions.fail?.invoke(error)
            pendingOptions.complete?.invoke(error)
            return
        }

        // 处理选择的文件
        val clipData = data.clipData
        // When clipData is present it is used and data.data is ignored; single-URI handling
        // happens only when clipData is null.
        val singleUri = data.data
        console.log("clipData: ${if (clipData != null) "not null" else "null"}, singleUri: ${if (singleUri != null) "not null" else "null"}")
        val files = UTSArray<FileInfo>()

        // A null maxSize becomes 0, which checkFileConstraints treats as no size limit.
        val maxSize = pendingOptions.maxSize ?: 0
        val extensions = pendingOptions.extensions

        console.log("Filtering with maxSize: ${maxSize.toString(10)}, extensions: ${if (extensions != null) JSON.stringify(extensions) else "null"}")

        if (clipData != null) {
            // 多选模式
            for (i in 0 until clipData.itemCount) {
                val uri = clipData.getItemAt(i).uri
                // URIs for which getFileInfo returns null, which happens only when no activity
                // exists, are skipped without failing the pick.
                val fileInfo = getFileInfo(uri)
                if (fileInfo != null) {
                    val checkResult = checkFileConstraints(fileInfo, maxSize, extensions)
                    // The first file that fails a check aborts the whole batch and discards the
                    // files already accepted; for example, three picked files where the second
                    // exceeds maxSize yield a single fail that names the second file.
                    if (!checkResult.valid) {
                        val uniActivity = UTSAndroid.getUniActivity()
                        if (uniActivity != null) {
                            // The toast is shown in addition to the fail callback and uses a
                            // freshly fetched activity.
                            Toast.makeText(uniActivity, checkResult.reason + ": " + fileInfo.name, Toast.LENGTH_LONG).show()
                        }
                        val error = PickFileError(
                            code = 9020006,
                            message = "pickFile:fail ${checkResult.reason}: ${fileInfo.name}"
                        )
                        pendingOptions.fail?.invoke(error)
                        pendingOptions.complete?.invoke(error)
                        return
                    }
                    files.push(fileInfo)
                }
            }
        } else {
            // 单选模式
            console.log("single uri: ${if (singleUri != null) singleUri.toString() else "null"}")
            if (singleUri != null) {
                val fileInfo = getFileInfo(singleUri)
                console.log("fileInfo: ${if (fileInfo != null) JSON.stringify(fileInfo) else "null"}")
                if (fileInfo != null) {
                    val checkResult = checkFileConstraints(fileInfo, maxSize, extensions)
                    if (!checkResult.valid) {
                        val uniActivity = UTSAndroid.getUniActivity()
                        if (uniActivity != null) {
                            Toast.makeText(uniActivity, checkResult.reason + ": " + fileInfo.name, Toast.LENGTH_LONG).show()
                        }
                        val error = PickFileError(
                            code = 9020006,
                            message = "pickFile:fail ${checkResult.reason}: ${fileInfo.name}"
                        )
                        pendingOptions.fail?.invoke(error)
                        pendingOptions.complete?.invoke(error)
                        return
                    }
                    files.push(fileInfo)
                }
            }
        }

        console.log("files count: ${files.length.toString(10)}")
        // An empty list, for example a result with neither clipData nor data.data, is reported as
        // a failure rather than as an empty success.
        if (files.length > 0) {
            val result = PickFileResult(files = files)
            console.log("calling success callback")
            pendingOptions.success?.invoke(result)
            pendingOptions.complete?.invoke(result)
        } else {
            val error = PickFileError(
                code = 9020005,
                message = "pickFile:fail no files"
            )
            pendingOptions.fail?.invoke(error)
            pendingOptions.complete?.invoke(error)
        }
    })

    // 构建挑选 Intent
    // 多选时使用 ACTION_OPEN_DOCUMENT，否则使用 ACTION_GET_CONTENT
    val multiple = options.multiple ?: false
    val mimeTypes = options.mimeTypes
    val extensions = options.extensions

    // Only multiple picks use ACTION_OPEN_DOCUMENT; single picks go through ACTION_GET_CONTENT.
    val action = if (multiple) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT
    val pickerIntent = Intent(action)
    // CATEGORY_OPENABLE limits results to URIs that can be opened as streams, and getFileInfo
    // relies on this when copying content.
    pickerIntent.addCategory(Intent.CATEGORY_OPENABLE)

    // 处理 MIME 类型
    if (mimeTypes != null && mimeTypes.length > 0) {
        if (mimeTypes.length == 1) {
            pickerIntent.setType(mimeTypes[0])
        } else {
            pickerIntent.setType("*/*")
            // EXTRA_MIME_TYPES is read as a String array.
            pickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
    } else if (extensions != null && extensions.length > 0) {
        // 按第一个扩展名映射 MIME 类型
        val mappedMime = getMimeTypeFromExtension(extensions[0])
        // Only the first extension steers the picker, so ['pdf','docx'] sets application/pdf, and
        // the remaining extensions act only through checkFileConstraints after selection.
        pickerIntent.setType(mappedMime)
    } else {
        pickerIntent.setType("*/*")
    }

    // EXTRA_ALLOW_MULTIPLE is always put, with the value false for single picks.
    pickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)

    // 添加额外的权限标志
    pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    pickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    pickerIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)

    // 启动选择器
    activity.startActivityForResult(pickerIntent, REQUEST_CODE_PICK_FILE)
}

/**
 * 获取文件信息
 */
fun getFileInfo(uri: Uri): FileInfo? {
    // Returns null only when no activity exists; otherwise it always builds a FileInfo and falls
    // back to defaults whenever a lookup fails.
    console.log("getFileInfo called with uri: $uri")
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        console.log("activity is null")
        return null
    }
    val contentResolver = activity.getContentResolver()
    console.log("contentResolver obtained")

    // 先获取文件基本信息（用于名称、大小和类型）
    var fileName = ""
    var fileSize: Number = 0
    var mimeType = "application/octet-stream"

    // 获取文件名和大小
    val cursor = contentResolver.query(uri, null, null, null, null)
    console.log("cursor: ${if (cursor != null) "not null" else "null"}")
    // A query with a null projection returns every column the provider offers; name and size come
    // from the first row only, and a missing column keeps its default.
    if (cursor != null) {
        val moveToFirst = cursor.moveToFirst()
        console.log("moveToFirst: $moveToFirst")
        if (moveToFirst) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            console.log("nameIndex: $nameIndex, sizeIndex: $sizeIndex")
            if (nameIndex >= 0) {
                val nameValue = cursor.getString(nameIndex)
                console.log("nameValue: ${if (nameValue != null) nameValue else "null"}")
                fileName = nameValue ?: ""
            }
            if (sizeIndex >= 0) {
                try {
                    // SIZE is read as a Long, so files over 2 GB keep their size.
                    fileSize = cursor.getLong(sizeIndex)
                    console.log("size: ${fileSize.toString(10)}")
                } catch (e: Throwable) {
                    console.log("getLong error: $e")
                    fileSize = 0
                }
            }
        }
        cursor.close()
    }
    if (fileName.isEmpty()) {
        fileName = uri.getLastPathSegment() ?: "unknown"
    }

    // 尝试获取MIME类型
    try {
        mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
    } catch (e: Throwable) {
        console.log("getType error: $e")
        mimeType = "application/octet-stream"
    }

    // 获取文件路径，如果可能的话
    var filePath = uri.toString()

    // 检查是否是文件 URI
    if (!filePath.startsWith("file://")) {
        try {
            // 尝试把 content 转为 file（仅在可行时）
            val cursorPath = contentResolver.query(uri, null, null, null, null)
            if (cursorPath != null) {
                if (cursorPath.moveToFirst()) {
                    val dataIndex = cursorPath.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                    if (dataIndex >= 0) {
                        val path = cursorPath.getString(dataIndex)
                        if (path != null && path.length > 0) {
                            filePath = "file://" + path
                        }
                    }
                }
                cursorPath.close()
            }
        } catch (e: Throwable) {
            console.log("get path error: $e")
        }
    }

    // 检查文件路径是否可访问
    if (filePath.startsWith("content://")) {
        // 对于 content URI，尝试复制到缓存目录
        try {
            val cacheDir = activity.getCacheDir()
            val sanitizedName = sanitizeFileName(fileName)
            val cacheFile = java.io.File(cacheDir, "picked_" + System.currentTimeMillis() + "_" + sanitizedName)

            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream != null) {
                // use closes both streams, also when reading or writing throws.
                inputStream.use { java.io.FileOutputStream(cacheFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = inputStream.read(buffer)
                        // read returns -1 at the end of the stream, and a count of 0 also stops
                        // the loop.
                        if (count <= 0) break
                        outputStream.write(buffer, 0, count)
                    }
                    outputStream.flush()
                } }
                filePath = "file://" + cacheFile.absolutePath
            }
        } catch (e: Throwable) {
            console.log("copy content uri error: $e")
        }
    }

    console.log("filePath: $filePath")
    // createdTime and modifiedTime are always 0 here.
    val fileInfo = FileInfo(
        path = filePath,
        name = fileName,
        size = fileSize,
        mimeType = mimeType,
        createdTime = 0,
        modifiedTime = 0
    )
    console.log("fileInfo created: " + JSON.stringify(fileInfo))
    return fileInfo
}

/**
 * 对文件名进行清理以安全存入缓存目录
 */
fun sanitizeFileName(name: String): String {
    // Forward slashes and the characters : ? * " < > | are each replaced by an underscore, so
    // 'a/b:c?.txt' becomes 'a_b_c_.txt', and an empty name becomes 'unknown'.
    if (name.isEmpty()) return "unknown"
    return name.replace("/", "_")
        .replace("\\\\", "_")
        .replace(":", "_")
        .replace("?", "_")
        .replace("*", "_")
        .replace("\"", "_")
        .replace("<", "_")
        .replace(">", "_")
        .replace("|", "_")
}

/**
 * 检查文件是否符合约束条件
 */
fun checkFileConstraints(fileInfo: FileInfo, maxSize: Number, extensions: UTSArray<String>?): FileCheckResult {
    console.log("checkFileConstraints called: name=${fileInfo.name}, size=${fileInfo.size.toString(10)}, extensions=${if (extensions != null) JSON.stringify(extensions) else "null"}")
    // 检查文件大小
    if (maxSize > 0 && fileInfo.size > maxSize) {
        val reason = "file exceeds size limit (${fileInfo.size.toString(10)} > ${maxSize.toString(10)})"
        console.log("File check failed: $reason")
        return FileCheckResult(valid = false, reason = reason)
    }

    // 检查文件类型
    if (extensions != null && extensions.length > 0) {
        val fileName = fileInfo.name.lowercase()
        var matchType = false

        for (ext in extensions) {
            // Each entry is lowercased and given a leading dot, so 'PDF' and '.pdf' both become
            // '.pdf', while empty entries become '' and are skipped; matching is a suffix test on
            // the lowercased name, so 'Report.PDF' matches but a file named just 'pdf' does not.
            val cleanExt = ext.lowercase().takeIf { it.isNotEmpty() }?.let { e -> if (e.startsWith(".")) e else ".$e" } ?: ""
            if (!cleanExt.isEmpty() && fileName.endsWith(cleanExt)) {
                matchType = true
                break
            }
        }

        // When no entry is usable, as with extensions = [''], nothing matches and the file is
        // rejected.
        if (!matchType) {
            console.log("File check failed: file type not allowed")
            return FileCheckResult(valid = false, reason = "file type not allowed")
        }
    }

    console.log("File check passed: ${fileInfo.name}")
    return FileCheckResult(valid = true, reason = "")
}

/**
 * 根据扩展名映射 MIME 类型
 */
fun getMimeTypeFromExtension(ext: String): String {
    val normalizedExt = ext.lowercase().replace(Regex("^\\."), "")
    val map: Map<String, String> = Map()
    map.set("jpg", "image/jpeg")
    map.set("jpeg", "image/jpeg")
    map.set("png", "image/png")
    map.set("gif", "image/gif")
    map.set("bmp", "image/bmp")
    map.set("webp", "image/webp")
    map.set("pdf", "application/pdf")
    map.set("doc", "application/msword")
    map.set("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
    map.set("xls", "application/vnd.ms-excel")
    map.set("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    map.set("ppt", "application/vnd.ms-powerpoint")
    map.set("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
    map.set("txt", "text/plain")
    map.set("csv", "text/csv")
    map.set("zip", "application/zip")
    map.set("rar", "application/x-rar-compressed")
    map.set("mp3", "audio/mpeg")
    map.set("mp4", "video/mp4")
    map.set("avi", "video/x-msvideo")
    map.set("mov", "video/quicktime")
    map.set("json", "application/json")
    map.set("xml", "application/xml")
    map.set("html", "text/html")
    map.set("css", "text/css")
    map.set("js", "application/javascript")

    // 未知扩展名返回通用 MIME 类型
    return map.get(normalizedExt) ?: "*/*"
}

/**
 * Each JS callback is wrapped in a non-null Kotlin function, so a callback missing on the JS side
 * turns into a no-op wrapper instead of null before pickFile runs.
 */
fun pickFileByJs(options: PickFileOptionsInternalJSONObject) {
    val internalOptions: PickFileOptionsInternal = PickFileOptionsInternal(
        multiple = options.multiple,
        maxSize = options.maxSize,
        extensions = options.extensions,
        mimeTypes = options.mimeTypes,
        success = fun(res: PickFileResult) {
            options.success?.invoke(res)
        },
        fail = fun(error: PickFileError) {
            options.fail?.invoke(error)
        },
        complete = fun(res: UTSObject) {
            options.complete?.invoke(res)
        }
    )
    pickFile(internalOptions)
}
