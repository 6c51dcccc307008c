/*
 * Stand-in for a real SK30 BLE peripheral, built on Robolectric's Bluetooth shadows. It advertises
 * a service with a name, address and rssi to the running scan; on connectGatt it reports the link
 * as connected and offers the service with the command characteristic (write without response)
 * and the notify characteristic (notify, with the 2902 CCCD), whose descriptor writes and MTU
 * request Robolectric's ShadowBluetoothGatt answers with success. It records each frame written to
 * the command characteristic with the looper time it arrived, sends notifications and can drop
 * the link from its side.
 */
package device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

val SK30_SERVICE: UUID = UUID.fromString("7A533030-0000-4000-8000-000000000000")
val SK30_CMD: UUID = UUID.fromString("7A533030-0000-4000-8000-000000000001")
val SK30_NOTIFY: UUID = UUID.fromString("7A533030-0000-4000-8000-000000000002")
val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

class Sk30Peripheral(val address: String, private val serviceUuid: UUID = SK30_SERVICE) {
	/** Each frame written to the command characteristic: the looper time it arrived and its bytes. */
	val frames = ArrayList<Pair<Long, ByteArray>>()
	var gatt: BluetoothGatt? = null
	private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
	private val notifyCharacteristic = BluetoothGattCharacteristic(SK30_NOTIFY,
		BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)

	init {
		shadowOf(device).setGattConnectionInterceptor { newGatt -> accept(newGatt) }
	}

	private fun accept(newGatt: BluetoothGatt) {
		gatt = newGatt
		val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
		service.addCharacteristic(object : BluetoothGattCharacteristic(SK30_CMD,
				PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE) {
			override fun setValue(value: ByteArray?): Boolean {
				frames.add(Pair(SystemClock.uptimeMillis(), value!!.copyOf()))
				return super.setValue(value)
			}
		})
		notifyCharacteristic.addDescriptor(BluetoothGattDescriptor(CCCD,
			BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
		service.addCharacteristic(notifyCharacteristic)
		val shadowGatt = shadowOf(newGatt)
		shadowGatt.addDiscoverableService(service)
		shadowGatt.allowCharacteristicNotification(notifyCharacteristic)
		// The link comes up after connectGatt has returned, as a real device's does.
		Handler(Looper.getMainLooper()).post { shadowGatt.notifyConnection(address) }
	}

	/** Sends an advertisement to the running scans whose filters match, and keeps it for later scans. */
	fun advertise(name: String, rssi: Int) {
		val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
			.putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
		val nameBytes = name.toByteArray()
		val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid +
			(if (name == "") byteArrayOf() else byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes)
		val result = ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
		val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
		scanner.addScanResult(result)
		for (scan in scanner.activeScans) {
			val filters = scan.scanFilters().orEmpty()
			if (filters.isEmpty() || filters.any { it.matches(result) }) {
				scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
			}
		}
	}

	fun notify(value: ByteArray) {
		val current = gatt!!
		shadowOf(current).gattCallback.onCharacteristicChanged(current, notifyCharacteristic, value)
	}

	fun drop() {
		shadowOf(gatt!!).notifyDisconnection(address)
	}
}
