/*
 * The plug-in's jobs as its host runs them: both modules registered, then called through
 * UTSBridge by module name and methodId, on Robolectric with the SK30 device stand-in.
 */
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import device.SK30_NOTIFY
import device.SK30_SERVICE
import device.Sk30Peripheral
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.sk30Ble.BleScanDevice
import uts.sdk.modules.sk30Ble.connectionEvents
import uts.sdk.modules.sk30Ble.links
import uts.sdk.modules.sk30Ble.scanResults
import uts.sdk.modules.sk30Ble.toByteArray
import uts.sdk.modules.sk30Ble.toNumberArray
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class Sk30Test {
	private val a = "AA:BB:CC:DD:EE:01"
	private val b = "AA:BB:CC:DD:EE:02"

	/**
	 * Runs before each test: it gives UTSAndroid a context and a live activity, turns the shadow
	 * adapter on and registers both modules, since UTSBridge.call throws UTSError for any module
	 * not yet registered.
	 */
	@Before
	fun start() {
		UTSAndroid.context = RuntimeEnvironment.getApplication()
		UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
		uts.sdk.modules.sk30Ble.UniUTSMethodRegister.registerUTSMethod()
		uts.sdk.modules.sk30Permissions.UniUTSMethodRegister.registerUTSMethod()
	}

	/**
	 * Empties the module's links, connectionEvents and scanResults so the next test starts with
	 * none; reading ble(3) also clears any pending scan error, which a later test would otherwise
	 * see.
	 */
	@After
	fun reset() {
		links.forEach { it.dispose() }
		connectionEvents.length = 0
		scanResults.clear()
		ble(1)
		ble(3)
	}

	private fun ble(methodId: Int, vararg args: Any?) = UTSBridge.call("sk30-ble", methodId, *args)

	private fun grant() = shadowOf(RuntimeEnvironment.getApplication())
		.grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")

	/**
	 * ble(5) drains the queued event strings ("kind|address|detail"), so a second call right after
	 * returns an empty list.
	 */
	private fun events() = (ble(5) as UTSArray<*>).toList()

	/**
	 * idleFor moves the looper clock forward and runs what was posted; without it, the connection
	 * that Sk30Peripheral posts to the main looper never arrives.
	 */
	private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	private fun bytes(vararg values: Int) = UTSArray<Number>().apply { values.forEach { push(it) } }

	/**
	 * The Sk30Peripheral must exist before ble(4), because its constructor installs the
	 * interceptor that answers connectGatt; idle(10) then lets the link reach the "ready" event.
	 */
	private fun ready(address: String, name: String = "SK30"): Sk30Peripheral {
		val device = Sk30Peripheral(address)
		ble(4, address, name)
		idle(10)
		return device
	}

	@Test
	fun permissionsAnswerWithWhatTheSystemDecides() {
		val answers = ArrayList<String>()
		val request = { UTSBridge.call("sk30-permissions", 0, UTSCallback { answers.add(it.joinToString("|")) }) }
		request()
		shadowOf(RuntimeEnvironment.getApplication().packageManager)
			.setShouldShowRequestPermissionRationale("android.permission.BLUETOOTH_SCAN", true)
		request()
		grant()
		request()
		UTSAndroid.activity = null
		request()
		assertEquals(listOf("false|权限被永久拒绝，请到系统设置中开启", "false|附近设备权限被拒绝", "true|",
			"false|无法获取 Android Activity"), answers)
	}

	@Test
	fun adapterStateNeedsConnectPermission() {
		// Returns -2 until BLUETOOTH_CONNECT is granted, then the adapter's state, 12 being
		// BluetoothAdapter.STATE_ON.
		assertEquals(-2, ble(10))
		grant()
		assertEquals(12, ble(10))
	}

	@Test
	fun scanDrainsOneDevicePerAddressOnce() {
		grant()
		ble(0)
		Sk30Peripheral(a).advertise("SK30-A", -52)
		// b advertises twice without a name; the drain keeps one entry for it, with the later rssi
		// -60 and the name SK30 in place of the empty one.
		Sk30Peripheral(b).advertise("", -70)
		Sk30Peripheral(b).advertise("", -60)
		val found = (ble(2) as UTSArray<*>).map { it as BleScanDevice }.map { "${it.name} ${it.deviceId} ${it.rssi}" }
		assertEquals(listOf("SK30-A $a -52", "SK30 $b -60"), found)
		assertEquals(0, (ble(2) as UTSArray<*>).size)
	}

	@Test
	fun scanWithoutPermissionLeavesItsErrorOnce() {
		// No permission was granted, so the scan records an error string that the first ble(3)
		// returns and the second finds empty.
		ble(0)
		assertTrue((ble(3) as String).startsWith("缺少“附近设备”权限：scan=false"))
		assertEquals("", ble(3))
	}

	@Test
	fun connectReachesReady() {
		grant()
		ready(a, "SK30-A")
		assertEquals(listOf("ready|$a|SK30-A"), events())
		assertEquals(listOf<String>(), events())
		assertEquals(true, ble(7, a))
		assertEquals(1, ble(8))
	}

	@Test
	fun writeSendsFramesInOrderWithAGap() {
		grant()
		val device = ready(a)
		// Each write returns true at once, but the frames only reach the device while the looper
		// idles, at least 20 ms apart; 255 arrives as the byte -1.
		assertEquals(true, ble(9, a, bytes(1, 2, 3)))
		assertEquals(true, ble(9, a, bytes(4, 5, 255)))
		idle(50)
		assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5, -1)), device.frames.map { it.second.toList() })
		assertTrue(device.frames[1].first - device.frames[0].first >= 20)
		assertEquals(false, ble(9, b, bytes(1)))
	}

	@Test
	fun notificationBecomesUpperCaseHex() {
		grant()
		val device = ready(a)
		// Drains the ready event so that only notifications remain. Bytes 0x0A, 0x1B and -1 become
		// "0A1BFF".
		events()
		device.notify(byteArrayOf(0x0A, 0x1B, -1))
		assertEquals(listOf("notify|$a|0A1BFF"), events())
		// Below API 33 the value comes in the characteristic, set anew for each notification.
		val gatt = device.gatt!!
		val ch = gatt.getService(SK30_SERVICE).getCharacteristic(SK30_NOTIFY)
		Thread { for (v in 1..2) { ch.setValue(byteArrayOf(v.toByte())); shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch) } }
			.apply { start(); join() }
		// The callbacks ran on another thread; idle(0) runs whatever they posted to the main
		// looper before the events are read.
		idle(0)
		assertEquals(listOf("notify|$a|01", "notify|$a|02"), events())
	}

	@Test
	fun disconnectIsSilentAndADropIsReported() {
		grant()
		ready(a)
		val device = ready(b)
		events()
		// A disconnect asked for through ble(6) queues no event, while a drop from the device's
		// side queues one disconnect event.
		ble(6, a)
		idle(10)
		assertEquals(false, ble(7, a))
		assertEquals(listOf<String>(), events())
		device.drop()
		idle(10)
		val dropped = events()
		assertEquals(1, dropped.size)
		assertTrue((dropped[0] as String).startsWith("disconnect|$b|"))
		assertEquals(0, ble(8))
	}

	@Test
	fun bridgeRejectsWrongCallsWithTheRegisterMessages() {
		// Returns "" when the call throws nothing, otherwise the UTSError message.
		val message = { call: () -> Any? -> try { call(); "" } catch (e: UTSError) { e.message } }
		assertEquals("connect parameters length error, got 1 parameters", message { ble(4, a) })
		assertEquals("methodId 11 not found in module sk30-ble", message { ble(11) })
		assertEquals("requestSk30Permissions parameters length error, got 0 parameters",
			message { UTSBridge.call("sk30-permissions", 0) })
		assertEquals("methodId 1 not found in module sk30-permissions", message { UTSBridge.call("sk30-permissions", 1) })
	}

	@Test
	fun connectReportsEachRefusalAsAnErrorEvent() {
		grant()
		// A device offering a random service UUID makes the connect fail with MISSING_SERVICE; the
		// bad address fails at once, with no idle needed.
		Sk30Peripheral(b, UUID.randomUUID())
		ble(4, b, "SK30")
		idle(10)
		assertTrue((events().single() as String).let { it.startsWith("error|$b|") && it.contains("MISSING_SERVICE") })
		ble(4, "nonsense", "SK30")
		assertTrue((events().single() as String).startsWith("error|nonsense|connectGatt "))
		// Connects four devices ending in 11 to 14. Right after the first, a second connect to 11
		// gives the already-connected error, and a fifth device, a, exceeds the limit of four.
		for (n in 1..4) ready("AA:BB:CC:DD:EE:1$n").also { if (n == 1) ble(4, "AA:BB:CC:DD:EE:11", "SK30") }
		ble(4, a, "SK30")
		val all = events()
		assertEquals(4, all.count { (it as String).startsWith("ready|") })
		assertEquals(listOf("error|AA:BB:CC:DD:EE:11|该设备已连接", "error|$a|最多同时连接 4 个设备"),
			all.filter { (it as String).startsWith("error|") })
		assertEquals(4, ble(8))
	}

	@Test
	fun oversizedFrameEndsTheLink() {
		grant()
		ready(a)
		events()
		// A 37-byte frame is refused, and the link is ended with a CMD_LENGTH_REJECTED disconnect.
		assertEquals(false, ble(9, a, UTSArray<Number>().apply { repeat(37) { push(1) } }))
		assertTrue((events().single() as String).let { it.startsWith("disconnect|$a|") && it.contains("CMD_LENGTH_REJECTED") })
		assertEquals(false, ble(7, a))
	}

	@Test
	fun bytesAreClampedAndReadBackUnsigned() {
		// Values are clamped to 0..255: 300 becomes 255, stored as byte -1; -5 becomes 0; 200 is
		// stored as -56. Reading back yields 255, 0, 200.
		val clamped = toByteArray(bytes(300, -5, 200))
		assertEquals(listOf<Byte>(-1, 0, -56), clamped.toList())
		assertEquals(listOf<Number>(255, 0, 200), toNumberArray(clamped).toList())
	}
}
