/*
 * Describes one file's location, name, size, type and timestamps as a UTSObject whose six fields
 * are all marked JsonNotNull.
 */
package uts.sdk.modules.dFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FileInfo (
  @JsonNotNull
  var path: String,
  @JsonNotNull
  var name: String,
  @JsonNotNull
  var size: Number,
  @JsonNotNull
  var mimeType: String,
  @JsonNotNull
  var createdTime: Number,
  @JsonNotNull
  var modifiedTime: Number,
): UTSObject()
