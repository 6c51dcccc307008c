/*
 * The example host: it plays the uni-app runtime's part on Robolectric. It sets the activity and
 * application context, registers both modules through their UniUTSMethodRegister, then runs a
 * steps file one line at a time and prints each step and what came back. Steps:
 *   call MODULE METHODID ARG...   call through UTSBridge (a write's bytes as 1,2,3; "" is empty)
 *   grant PERMISSION...           the system grants these permissions
 *   advertise ADDRESS NAME RSSI   the SK30 device stand-in advertises
 *   notify ADDRESS HEX            the device sends a notification
 *   drop ADDRESS                  the device drops the link
 *   frames ADDRESS                the frames the device received, with the gap between them
 *   wait MS                       the main looper runs what is posted for that long
 * Run: mvn -q test-compile exec:exec -Dsteps=FILE (examples/calls.txt by default)
 */
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import device.Sk30Peripheral
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.sk30Ble.BleScanDevice
import java.io.File
import java.time.Duration

fun main(args: Array<String>) {
	System.setProperty("sk30.steps", args.getOrElse(0) { "examples/calls.txt" })
	val result = JUnitCore().run(Sk30ExampleHost::class.java)
	result.failures.forEach { println(it.trace) }
	System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Sk30ExampleHost {
	private val devices = HashMap<String, Sk30Peripheral>()

	@Test
	fun run() {
		UTSAndroid.context = RuntimeEnvironment.getApplication()
		UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
		uts.sdk.modules.sk30Ble.UniUTSMethodRegister.registerUTSMethod()
		uts.sdk.modules.sk30Permissions.UniUTSMethodRegister.registerUTSMethod()
		for (line in File(System.getProperty("sk30.steps")).readLines()) {
			val words = line.trim().split(Regex("\\s+")).map { if (it == "\"\"") "" else it }
			if (words[0] == "" || words[0].startsWith("#")) continue
			println("> " + line.trim())
			step(words)
		}
	}

	private fun device(address: String) = devices.getOrPut(address) { Sk30Peripheral(address) }

	private fun step(words: List<String>) {
		when (words[0]) {
			"call" -> call(words[1], words[2].toInt(), words.drop(3))
			"grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				*words.drop(1).map { if (it.contains('.')) it else "android.permission.$it" }.toTypedArray())
			"advertise" -> device(words[1]).advertise(words[2], words[3].toInt())
			"notify" -> device(words[1]).notify(words[2].chunked(2).map { it.toInt(16).toByte() }.toByteArray())
			"drop" -> device(words[1]).drop()
			"frames" -> {
				var previous: Long? = null
				for ((time, bytes) in device(words[1]).frames) {
					val gap = if (previous == null) "" else " (+${time - previous} ms)"
					println("  frame " + bytes.joinToString(",") { (it.toInt() and 255).toString() } + gap)
					previous = time
				}
			}
			"wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
			else -> println("  unknown step " + words[0])
		}
	}

	private fun call(module: String, methodId: Int, words: List<String>) {
		val args = ArrayList<Any?>(words)
		if (module == "sk30-ble" && methodId == 9 && args.size > 1) {
			val bytes = UTSArray<Number>()
			words[1].split(",").filter { it != "" }.forEach { bytes.push(it.toInt()) }
			args[1] = bytes
		}
		if (module == "sk30-permissions") {
			args.add(UTSCallback { values -> println("  callback " + values.joinToString(", ") { "\"$it\"" }) })
		}
		try {
			show(UTSBridge.call(module, methodId, *args.toTypedArray()))
		} catch (e: UTSError) {
			println("  UTSError: " + e.message)
		}
	}

	private fun show(value: Any?) {
		when (value) {
			is Unit -> {}
			is UTSArray<*> -> {
				println("  [" + value.size + " items]")
				value.forEach { show(it) }
			}
			is String -> println("  \"$value\"")
			is BleScanDevice -> println("  name=${value.name} deviceId=${value.deviceId} rssi=${value.rssi}")
			else -> println("  " + value)
		}
	}
}
