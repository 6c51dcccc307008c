/*
 * A UTSObject record for one pending write: its bytes, a key string and a latestOnly flag.
 */
package uts.sdk.modules.sk30Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class QueuedWrite(
	@JsonNotNull
	open var data: UTSArray<Number>,
	@JsonNotNull
	open var key: String,
	@JsonNotNull
	open var latestOnly: Boolean = false
) : UTSObject()
