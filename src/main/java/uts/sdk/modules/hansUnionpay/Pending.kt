/*
 * Holds the StartPayOptions of a payment that is waiting for its result.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class Pending : UTSObject {
	@JsonNotNull
	var options: StartPayOptions

	constructor(options: StartPayOptions) : super() {
		this.options = options
	}
}
