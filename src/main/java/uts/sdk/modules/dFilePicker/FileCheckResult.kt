/*
 * Holds a file check outcome: a validity flag, false unless set, and a required reason.
 */
package uts.sdk.modules.dFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FileCheckResult (
  @JsonNotNull
  var valid: Boolean = false,
  @JsonNotNull
  var reason: String,
): UTSObject()
