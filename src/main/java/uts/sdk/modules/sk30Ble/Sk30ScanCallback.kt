/*
 * Handles Android BLE scan callbacks inside runOnMain, either recording each found device into the
 * shared scanResults or putting an error text into scanErrorText and calling stopScan. Both
 * handlers ignore events from any instance that is no longer the current scanCallback.
 */
package uts.sdk.modules.sk30Ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build

open class Sk30ScanCallback : ScanCallback() {

	override fun onScanResult(callbackType:Int, result:ScanResult) {
		runOnMain {
			if (scanCallback != this) {
				// 异步时序兜底：旧回调不得污染新扫描。
				return@runOnMain
			}
			// Reading device.name needs BLUETOOTH_CONNECT on newer Android, so without it the scan
			// is stopped with an error rather than left to throw.
			if (!hasConnectPermission()) {
				scanErrorText = "BLE_SCAN permission=BLUETOOTH_CONNECT denied"
				stopScan()
				return@runOnMain
			}
			try {
				val device = result.device
				val record = result.scanRecord
				val parsedName = if (record != null) {
					record.deviceName ?: ""
				} else {
					""
				}
				// The name falls back in order: advertised scan-record name, then the cached
				// device.name, then NAME_PREFIX.
				val deviceName = if (parsedName != "") {
					parsedName
				} else {
					device.name ?: ""
				}
				// Results are keyed by address, so a repeat sighting replaces the earlier entry
				// and its rssi.
				scanResults.set(device.address, BleScanDevice(
					// 没有任何名称时使用默认前缀
					if (deviceName == "") NAME_PREFIX else deviceName,
					device.address,
					result.rssi,
				))
			} catch (err : Exception) {
				scanErrorText = "BLE_SCAN ${exceptionText(err)}"
				stopScan()
			}
		}
	}

	override fun onScanFailed(errorCode:Int) {
		runOnMain {
			if (scanCallback != this) {
				return@runOnMain
			}
			// The error text carries the platform error code and API level, for example
			// "BLE_SCAN_FAILED code=2; api=33".
			scanErrorText = "BLE_SCAN_FAILED " +
				"code=$errorCode" +
				"; api=${Build.VERSION.SDK_INT}"
			stopScan()
		}
	}
}
