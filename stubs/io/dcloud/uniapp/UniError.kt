// Stand-in for the uni-app host's error types (io.dcloud.uniapp), which are not served.
package io.dcloud.uniapp

interface IUniError {
  var errSubject: String
  var errCode: Number
  var errMsg: String
  var data: Any?
}

open class UniError : IUniError {
  override var errSubject: String = ""
  override var errCode: Number = 0
  override var errMsg: String = ""
  override var data: Any? = null
}
