/*
 * Asks for the Bluetooth permissions that fit the Android version and reports through the callback
 * whether all were granted, with an empty message on success or a reason text otherwise.
 */
package uts.sdk.modules.sk30Permissions

import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

val requestSk30Permissions = fun(callback:(Boolean, String) -> Unit) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		callback(false, "无法获取 Android Activity")
		return
	}
	val permissions = UTSArray<String>()
	// From API 31 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions are needed; older
	// versions need location plus the legacy Bluetooth permissions.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		permissions.push("android.permission.BLUETOOTH_SCAN")
		permissions.push("android.permission.BLUETOOTH_CONNECT")
	} else {
		permissions.push("android.permission.ACCESS_FINE_LOCATION")
		permissions.push("android.permission.ACCESS_COARSE_LOCATION")
		permissions.push("android.permission.BLUETOOTH")
		permissions.push("android.permission.BLUETOOTH_ADMIN")
	}

	// If all are already granted, the callback runs at once and no dialog is shown.
	if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
		callback(true, "")
		return
	}

	UTSAndroid.requestSystemPermission(activity, permissions, fun(allRight:Boolean, _object:UTSArray<String>) {
		callback(allRight, if (allRight) "" else "附近设备权限未全部授予")
	}, fun(doNotAskAgain:Boolean, _object:UTSArray<String>) {
		// The deny handler tells a permanent refusal apart from an ordinary one.
		callback(false, if (doNotAskAgain) "权限被永久拒绝，请到系统设置中开启" else "附近设备权限被拒绝")
	})
}
