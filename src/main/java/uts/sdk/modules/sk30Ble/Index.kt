/*
 * Exposes BLE scanning, connecting and writing for SK30 devices as module functions that report
 * back through module-level state rather than callbacks. A scan, filtered by the custom service
 * UUID, fills scanResults and scanErrorText. Connection attempts push kind|deviceId|detail strings
 * into connectionEvents. The caller polls drainScanResults, takeScanError and drainEvents, and
 * each of these clears what it returns. Open links live in links, keyed by deviceId, with one
 * Sk30GattCallback per device, capped at MAX_LINKS. Helpers check runtime permissions per API
 * level, convert between UTS number arrays and signed bytes, and turn status codes into readable
 * text.
 */
package uts.sdk.modules.sk30Ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.shr
import io.dcloud.uts.substring

import java.util.UUID

// 扫描回调需要停止当前 scanner，因此以属性记录引用。
var scanCallback: Sk30ScanCallback? = null

// SK30 自定义服务、命令特征与通知特征的 UUID。
val UUID_SERVICE: UUID = UUID.fromString("7A533030-0000-4000-8000-000000000000")
val UUID_CMD: UUID = UUID.fromString("7A533030-0000-4000-8000-000000000001")
val UUID_NOTIFY: UUID = UUID.fromString("7A533030-0000-4000-8000-000000000002")

// UUID_CCCD 是标准 Client Characteristic Configuration Descriptor。
val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

// 最多同时连接 4 台设备，超过后拒绝新连接。
val MAX_LINKS = 4

// 设备名称前缀。
val NAME_PREFIX = "SK30"

// 请求更大的 ATT MTU。
val MTU_REQUEST = 247

/**
 * 39 is the MTU whose payload, 39 - 3, equals MAX_FRAME_BYTES of 36.
 */
val MIN_MTU = 39

// Android 升级 MTU 后，普通 WriteRequest 的 payload 最大约为 MTU - 3。
val MAX_FRAME_BYTES = 36

// GATT 操作超时（毫秒）。
val OPERATION_TIMEOUT_MS = 8000

// 连接超时（毫秒）。
val CONNECT_TIMEOUT_MS = 20000

// 主线程 Handler：API 26+ 上 connectGatt 的回调经由它投递到主线程。
val mainHandler = Handler(Looper.getMainLooper())

/**
 * Scan results are keyed by string, so one entry per key is kept until startScan or
 * drainScanResults clears the map.
 */
val scanResults = Map<String, BleScanDevice>()
/**
 * The last scan failure text; startScan resets it, and takeScanError reads and resets it.
 */
var scanErrorText: String = ""
/**
 * A FIFO of strings built by pushConnectionEvent; only drainEvents empties it.
 */
val connectionEvents = UTSArray<String>()

val startScan = fun() {
	// Old results and errors are cleared first, so a later drain never returns data from a
	// previous scan.
	scanErrorText = ""
	scanResults.clear()
	// 缺权限时在提示中写明 scan/connect 两项权限的授权状态。
	if (!hasScanPermission() || !hasConnectPermission()) {
		scanErrorText = "缺少“附近设备”权限：scan=${hasScanPermission()}; connect=${hasConnectPermission()}"
		return
	}
	try {
		val adapter = adapterOf()
		if (adapter == null || !adapter.isEnabled) {
			scanErrorText = "蓝牙未开启"
			return
		}
		// stopScan must run before scanCallback is reassigned below, because it reads scanCallback
		// to find the scan to stop; reversing the order would leave the old scan running with no
		// reference to it.
		stopScan()
		val scanner = adapter.getBluetoothLeScanner()
		if (scanner == null) {
			scanErrorText = "当前设备不支持 BLE 扫描"
			return
		}
		val callback = Sk30ScanCallback()
		scanCallback = callback
		// 低延迟扫描，仅按服务 UUID 过滤广播。
		val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build()
		val filters = ArrayList<ScanFilter>()
		filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID_SERVICE)).build())
		scanner.startScan(filters, settings, callback)
	} catch (e: Exception) {
		// 异常时停止扫描，并记录异常类型和原因。
		stopScan()
		scanErrorText = "BLE_SCAN ${exceptionText(e)}"
	}
}

val stopScan = fun() {
	val callback = scanCallback
	// The reference is dropped before any check, so even when permissions or the adapter are
	// missing, the next startScan starts from no callback.
	scanCallback = null
	if (callback == null) return
	// 没有权限时只清理引用。
	if (!hasScanPermission() || !hasConnectPermission()) return
	try {
		val adapter = adapterOf()
		if (adapter == null || !adapter.isEnabled) return
		val scanner = adapter.getBluetoothLeScanner()
		if (scanner == null) return
		scanner.stopScan(callback)
	} catch (e: Exception) {
		// 停止扫描失败时只记录日志。
		Log.w("SK30BLE", "stopScan ${exceptionText(e)}")
	}
}

/**
 * Only the values are returned and the keys are discarded; a second call with no new results
 * returns an empty array.
 */
val drainScanResults = fun(): UTSArray<BleScanDevice> {
	// 取出当前扫描结果后立即清空。
	val list = UTSArray<BleScanDevice>()
	scanResults.forEach(fun(device: BleScanDevice) {
		list.push(device)
	})
	scanResults.clear()
	return list
}

/**
 * This reads and clears the text, so each failure is reported only once.
 */
val takeScanError = fun(): String {
	val text = scanErrorText
	scanErrorText = ""
	return text
}

/**
 * Its size enforces MAX_LINKS and its keys answer isConnected, so a device counts as linked as
 * soon as connect registers it, before GATT reports any state.
 */
val links = Map<String, Sk30GattCallback>()

val connect = fun(deviceId: String, displayName: String) {
	// 结果与错误都通过连接事件上报。
	if (!hasConnectPermission()) {
		pushConnectionEvent("error", deviceId, "缺少“附近设备”权限：BLUETOOTH_CONNECT denied; api=${Build.VERSION.SDK_INT}")
		return
	}
	// 最多支持 MAX_LINKS 台设备
	if (links.size >= MAX_LINKS) {
		pushConnectionEvent("error", deviceId, "最多同时连接 $MAX_LINKS 个设备")
		return
	}
	// 防止重复创建 GATT 回调
	if (links.has(deviceId)) {
		pushConnectionEvent("error", deviceId, "该设备已连接")
		return
	}
	// The entry is stored before connectGatt, so a repeated connect for the same id during setup
	// hits the duplicate check; every failure path below calls dispose on it.
	val callback = Sk30GattCallback(deviceId, displayName)
	links.set(deviceId, callback)
	try {
		val adapter = adapterOf()
		if (adapter == null || !adapter.isEnabled) {
			callback.dispose()
			pushConnectionEvent("error", deviceId, "蓝牙未开启")
			return
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and the catch
		// below turns that into an error event.
		val device = adapter.getRemoteDevice(deviceId)
		val ctx = UTSAndroid.getAppContext()
		if (ctx == null) {
			callback.dispose()
			pushConnectionEvent("error", deviceId, "无法获取 Android Context")
			return
		}
		// 以 LE 传输直接连接；API 26+ 指定 LE 1M PHY，并由主线程 Handler 投递回调。
		val gatt: BluetoothGatt?
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			gatt = device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mainHandler)
		} else {
			gatt = device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
		}
		if (gatt == null) {
			callback.dispose()
			pushConnectionEvent("error", deviceId, "发起连接失败：connectGatt returned null")
			return
		}
		// 把 gatt 对象绑定到回调对象上。
		callback.gatt = gatt
		// The gatt is set first, so the callback already holds the gatt handle when start runs.
		callback.start()
	} catch (e: Exception) {
		callback.dispose()
		pushConnectionEvent("error", deviceId, "connectGatt ${exceptionText(e)}")
	}
}

/**
 * Copies every queued event in order, then sets length to 0, which truncates the queue in place
 * for the next poll.
 */
val drainEvents = fun(): UTSArray<String> {
	val list = UTSArray<String>()
	var index = 0
	while (index < connectionEvents.length) {
		list.push(connectionEvents[index])
		index += 1
	}
	connectionEvents.length = 0
	return list
}

val disconnect = fun(deviceId: String) {
	// An unknown id is ignored; all teardown is left to dispose.
	links.get(deviceId)?.dispose()
}

val isConnected = fun(deviceId: String): Boolean {
	return links.has(deviceId)
}

/**
 * The count includes links still being set up, because entries are added before the connection is
 * made.
 */
val connectedCount = fun(): Number {
	return links.size
}

/**
 * Returns false when no link exists; otherwise it passes the bytes with an empty key and
 * latestOnly false, and returns enqueueWrite's result.
 */
val write = fun(deviceId: String, data: UTSArray<Number>): Boolean {
	val callback = links.get(deviceId)
	if (callback == null) return false
	return callback.enqueueWrite(data, "", false)
}

val adapterState = fun(): Number {
	// 缺少连接权限返回 -2；无法获取适配器或出现异常返回 -1。
	if (!hasConnectPermission()) {
		return -2
	}
	try {
		val adapter = adapterOf()
		if (adapter == null) {
			return -1
		}
		// Otherwise it returns a BluetoothAdapter.STATE_* value, such as 12 for STATE_ON, which
		// cannot collide with -1 or -2.
		return adapter.getState()
	} catch (e: Exception) {
		return -1
	}
}

/**
 * 记录一条连接事件，格式为 kind|deviceId|detail。
 */
fun pushConnectionEvent(kind: String, deviceId: String, detail: String) {
	// Pipes in detail become slashes, so detail a|b is stored as a/b and the detail can add no
	// separators of its own.
	connectionEvents.push(kind + "|" + deviceId + "|" + detail.replace('|', '/'))
}

/** 字节数组转为大写十六进制字符串。 */
fun bytesToHex(bytes: UTSArray<Number>): String {
	val items = UTSArray<String>()
	var index: Number = 0
	while (index < bytes.length) {
		val value = bytes[index]
		// The high nibble is emitted before the low nibble; for example, 171 gives 10 and 11,
		// which index A and B, so the result is AB, two characters per byte.
		items.push("0123456789ABCDEF".substring((value shr 4) and 15, ((value shr 4) and 15) + 1))
		items.push("0123456789ABCDEF".substring(value and 15, (value and 15) + 1))
		index++
	}
	return items.join("")
}

fun runOnMain(action: () -> Unit) {
	// 已在主线程时直接执行，否则投递到主线程。
	if (Looper.myLooper() == Looper.getMainLooper()) {
		action()
	} else {
		// A posted action runs later on the main looper, so a caller off the main thread cannot
		// assume it has run when this returns.
		mainHandler.post(MainThreadTask(action))
	}
}

fun hasPermission(name: String): Boolean {
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) return false
	return ctx.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
}

fun hasConnectPermission(): Boolean {
	// API 31 以下没有 BLUETOOTH_CONNECT 运行时权限。
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
	return hasPermission("android.permission.BLUETOOTH_CONNECT")
}

fun hasScanPermission(): Boolean {
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
	return hasPermission("android.permission.BLUETOOTH_SCAN")
}

fun exceptionText(e: Exception): String {
	// 使用 toString()，message 为 null 时也能给出异常类型。
	return e.toString()
}

fun adapterOf(): BluetoothAdapter? {
	val ctx = UTSAndroid.getAppContext()
	if (ctx == null) {
		return null
	}
	return (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getAdapter()
}

fun toByteArray(data: UTSArray<Number>): ByteArray {
	// The output length equals the input length, so an empty input gives an empty array.
	val array = ByteArray(data.length.toInt())
	var index = 0
	while (index < array.size) {
		var value = data[index]
		// Values are clamped to 0..255; for example, 300 becomes 255 and -5 becomes 0, while 200
		// becomes the byte -56, which has the same bits, 0xC8.
		if (value < 0) value = 0
		if (value > 255) value = 255
		array[index] = value.toByte()
		index += 1
	}
	return array
}

fun toNumberArray(data: ByteArray?): UTSArray<Number> {
	// 字节转为 0-255 的 Number。
	val list = UTSArray<Number>()
	if (data == null) {
		// A null array yields an empty list rather than null.
		return list
	}
	var index = 0
	while (index < data.size) {
		var value = data[index].toInt()
		if (value < 0) {
			// Kotlin bytes are signed, so -56 becomes 200 again, which reverses toByteArray.
			value += 256
		}
		list.push(value)
		index += 1
	}
	return list
}

fun gattStatusText(code: Int): String {
	// 把 GATT 状态码转为带名称的可读文本。
	if (code == BluetoothGatt.GATT_SUCCESS) return "GATT_SUCCESS(0)"
	if (code == BluetoothGatt.GATT_READ_NOT_PERMITTED) return "GATT_READ_NOT_PERMITTED(2)"
	if (code == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) return "GATT_WRITE_NOT_PERMITTED(3)"
	if (code == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) return "GATT_INSUFFICIENT_AUTHENTICATION(5)"
	if (code == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) return "GATT_REQUEST_NOT_SUPPORTED(6)"
	if (code == BluetoothGatt.GATT_INVALID_OFFSET) return "GATT_INVALID_OFFSET(7)"
	if (code == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION) return "GATT_INSUFFICIENT_AUTHORIZATION(8)"
	if (code == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) return "GATT_INVALID_ATTRIBUTE_LENGTH(13)"
	if (code == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) return "GATT_INSUFFICIENT_ENCRYPTION(15)"
	if (code == BluetoothGatt.GATT_CONNECTION_CONGESTED) return "GATT_CONNECTION_CONGESTED(143)"
	if (code == BluetoothGatt.GATT_CONNECTION_TIMEOUT) return "GATT_CONNECTION_TIMEOUT(147)"
	if (code == BluetoothGatt.GATT_FAILURE) return "GATT_FAILURE(257)"
	if (code == 0x85) return "GATT_ERROR(133)"
	// Any code not matched above keeps its raw number in GATT_STATUS(code).
	return "GATT_STATUS($code)"
}

fun writeResultText(code: Int): String {
	// 把写入返回码转为带名称的可读文本。
	if (code == BluetoothStatusCodes.SUCCESS) return "SUCCESS(0)"
	if (code == BluetoothStatusCodes.ERROR_BLUETOOTH_NOT_ENABLED) return "ERROR_BLUETOOTH_NOT_ENABLED(1)"
	if (code == BluetoothStatusCodes.ERROR_BLUETOOTH_NOT_ALLOWED) return "ERROR_BLUETOOTH_NOT_ALLOWED(2)"
	if (code == BluetoothStatusCodes.ERROR_DEVICE_NOT_BONDED) return "ERROR_DEVICE_NOT_BONDED(3)"
	if (code == 4) return "ERROR_PROFILE_SERVICE_NOT_BOUND(4)"
	if (code == BluetoothStatusCodes.ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION) return "ERROR_MISSING_BLUETOOTH_CONNECT_PERMISSION(6)"
	if (code == BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED) return "ERROR_GATT_WRITE_NOT_ALLOWED(200)"
	if (code == BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY) return "ERROR_GATT_WRITE_REQUEST_BUSY(201)"
	if (code == 0x85) return "GATT_ERROR(133)"
	if (code == BluetoothGatt.GATT_CONNECTION_CONGESTED) return "GATT_CONNECTION_CONGESTED(143)"
	if (code == BluetoothGatt.GATT_CONNECTION_TIMEOUT) return "GATT_CONNECTION_TIMEOUT(147)"
	if (code == BluetoothGatt.GATT_FAILURE) return "GATT_FAILURE(257)"
	if (code == -1) return "LEGACY_WRITE_RETURNED_FALSE(-1)"
	// Any unmatched code keeps its raw number in UNKNOWN_RESULT(code).
	return "UNKNOWN_RESULT($code)"
}
