/*
 * A UTSObject record for one scanned device: its name, its address as deviceId and its rssi.
 */
package uts.sdk.modules.sk30Ble

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BleScanDevice(
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var deviceId: String,
	@JsonNotNull
	open var rssi: Number
) : UTSObject()
