/*
 * Drives one BLE link through a fixed setup sequence and then a paced command write queue,
 * reporting outcomes through pushConnectionEvent. Once the connection reports connected, it
 * discovers services and validates the service and command characteristic. It then writes the
 * notify characteristic's client configuration descriptor and requests a larger MTU, and only
 * after that emits "ready". The operation string lets one GATT request be pending at a time, and
 * each request is guarded by a timeout posted on mainHandler; callbacks are run through runOnMain
 * and ignored when they come from another gatt object or arrive for a different operation. Every
 * failure goes through fail, which tears the link down once via cleanup and reports "disconnect"
 * or "error" depending on whether ready had been reached.
 */
package uts.sdk.modules.sk30Ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.util.Log

import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.toString
import io.dcloud.uts.numberEquals
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.compareTo

open class Sk30GattCallback : BluetoothGattCallback {
    /**
     * Used as the key in links and as the id on every pushed event.
     */
    open lateinit var deviceId: String
    private var name: String = ""
    /**
     * Callbacks act only while this holds the same object that reports them; cleanup nulls it
     * before disconnecting and closing, so late callbacks are dropped.
     */
    open var gatt: BluetoothGatt? = null
    /**
     * Set only after discovery confirms write-without-response support; writes are refused while
     * it is null.
     */
    private var chrCmd: BluetoothGattCharacteristic? = null
    /**
     * Becomes true once the MTU is accepted; fail and disconnect handling read it to choose
     * between a "disconnect" and an "error" event.
     */
    private var ready: Boolean = false
    /**
     * Never reset in this class once set, so every entry point becomes a no-op after cleanup.
     */
    private var disposed: Boolean = false
    private var connected: Boolean = false
    private var servicesReady: Boolean = false
    private var discoveryStarted: Boolean = false
    /**
     * Holds "IDLE", "CONNECT", "DISCOVER", "CCCD" or "MTU" as set here; callbacks check it before
     * acting, and writes and setup steps start only from "IDLE".
     */
    private var operation: String = "IDLE"
    private var stage: String = "CONNECT"
    private var operationTask: MainThreadTask? = null
    /**
     * At most one deferred pumpWrites is pending; pumpWrites returns early while this is set.
     */
    private var writeTask: MainThreadTask? = null
    private var activeWrite: QueuedWrite? = null
    private var activeCccd: BluetoothGattDescriptor? = null
    /**
     * Byte length of the last payload being checked or written, reported by diagnostics; 2 during
     * descriptor writes.
     */
    private var activeLength: Number = 0
    /**
     * Last exception or write refusal text, appended to diagnostics when non-empty; rawWrite
     * clears it before each attempt.
     */
    private var nativeError: String = ""
    private var cmdProperties: Int = 0
    /**
     * Starts at the default ATT MTU of 23 and is reset to it on each new connection; writes may
     * carry at most this minus 3 bytes.
     */
    private var negotiatedMtu: Int = 23
    private val minWriteGapMs: Number = 20
    /**
     * Date.now() millisecond timestamp of the last accepted command write, used for pacing.
     */
    private var lastWriteAt: Number = 0
    private var writeQueue: UTSArray<QueuedWrite> = UTSArray()
    private var cccdQueue: UTSArray<BluetoothGattDescriptor> = UTSArray()
    private var cccdIndex: Number = 0
    private var cccdTotal: Number = 0
    private var cccdUuid: String = ""

    constructor(deviceId: String, name: String) : super() {
        this.deviceId = deviceId
        this.name = name
    }

    /**
     * Only arms the CONNECT timeout with CONNECT_TIMEOUT_MS; nothing here opens a connection, and
     * the timer is replaced when onConnectionStateChange begins DISCOVER.
     */
    open fun start() {
        beginOperation("CONNECT", "GATT_CONNECT", CONNECT_TIMEOUT_MS)
    }

    /**
     * The field is cleared before removeCallbacks, so a timer that has already run leaves no stale
     * reference behind.
     */
    private fun clearOperationTimer() {
        val task = operationTask
        operationTask = null
        if (task != null) {
            mainHandler.removeCallbacks(task)
        }
    }

    /**
     * Replaces any pending timeout. The closure captures op, so a timer left from an earlier step
     * does nothing once operation has moved on; it fires only if the same step is still pending.
     */
    private fun beginOperation(op: String, stageName: String, timeoutMs: Number = OPERATION_TIMEOUT_MS) {
        clearOperationTimer()
        operation = op
        stage = stageName
        // Fails the link if the operation is still pending when the timer fires.
        val task = MainThreadTask({
            operationTask = null
            if (!disposed && operation == op) {
                fail(diagnostics("TIMEOUT"))
            }
        })
        operationTask = task
        mainHandler.postDelayed(task, timeoutMs.toLong())
    }

    /**
     * Clears the timeout and the per-step references so the next step can pass its "IDLE" check.
     */
    private fun completeOperation() {
        clearOperationTimer()
        operation = "IDLE"
        activeCccd = null
        activeWrite = null
    }

    /**
     * Builds a semicolon-separated key=value report, for example "phase=CCCD_WRITE; op=CCCD;
     * result=TIMEOUT; cccd=1/1; uuid=...; props=16; ...", with the exception text added when
     * present.
     */
    private fun diagnostics(result: String): String {
        var uuid = cccdUuid
        var props: Number = 0
        var writeType = "-"
        // In the "CMD" case it reports the command characteristic with write type 1,
        // WRITE_TYPE_NO_RESPONSE. Otherwise it reports the characteristic of the descriptor being
        // written, or falls back to the last cccdUuid with props 0.
        if (operation == "CMD") {
            uuid = UUID_CMD.toString()
            props = cmdProperties
            writeType = "1"
        } else {
            val descriptor = activeCccd
            if (descriptor != null) {
                uuid = descriptor.getCharacteristic().getUuid().toString()
                props = descriptor.getCharacteristic().getProperties()
            }
        }

        var text = "phase=" + stage +
            "; op=" + operation +
            "; result=" + result +
            "; cccd=" + cccdIndex.toString(10) + "/" + cccdTotal.toString(10) +
            "; uuid=" + uuid +
            "; props=" + props.toString(10) +
            "; writeType=" + writeType +
            "; len=" + activeLength.toString(10) +
            "; mtu=" + negotiatedMtu +
            "; queued=" + writeQueue.length.toString(10) +
            "; api=" + Build.VERSION.SDK_INT
        if (nativeError != "") {
            text = text + "; exception=" + nativeError
        }
        return text
    }

    /**
     * A second call after cleanup returns at once, so only the first failure is logged and
     * reported. ready is captured first because cleanup resets it.
     */
    private fun fail(msg: String) {
        if (disposed) {
            return
        }

        val wasReady = ready
        Log.e("SK30BLE", deviceId + " " + msg)
        cleanup()
        if (wasReady) {
            pushConnectionEvent("disconnect", deviceId, msg)
        } else {
            pushConnectionEvent("error", deviceId, msg)
        }
    }

    /**
     * disposed is set first and gatt is nulled before disconnect and close, so callbacks triggered
     * by the teardown fail isCurrent and are ignored. Queues, the write timer and the operation
     * timeout are all dropped.
     */
    private fun cleanup() {
        disposed = true
        connected = false
        clearOperationTimer()
        val task = writeTask
        writeTask = null
        if (task != null) {
            mainHandler.removeCallbacks(task)
        }
        writeQueue = UTSArray()
        activeWrite = null
        cccdQueue = UTSArray()
        activeCccd = null
        ready = false
        servicesReady = false
        discoveryStarted = false
        operation = "IDLE"

        val currentGatt = gatt
        gatt = null
        chrCmd = null
        if (currentGatt != null) {
            try {
                currentGatt.disconnect()
            } catch (e: Exception) {
                Log.w("SK30BLE", "disconnect " + exceptionText(e))
            }
            try {
                currentGatt.close()
            } catch (e: Exception) {
                Log.w("SK30BLE", "close " + exceptionText(e))
            }
        }
        // Removes the entry only if it still points to this object, so a newer link registered
        // under the same deviceId is kept.
        if (links.get(deviceId) == this) {
            links.delete(deviceId)
        }
    }

    /**
     * Unlike fail, tears down without pushing any event.
     */
    open fun dispose() {
        if (disposed) {
            return
        }
        cleanup()
    }

    private fun isCurrent(currentGatt: BluetoothGatt): Boolean {
        return !disposed && gatt != null && gatt == currentGatt
    }

    /**
     * A non-zero status fails the link. newState 0 (STATE_DISCONNECTED) ends it cleanly, and 2
     * (STATE_CONNECTED) starts discovery; other states are ignored.
     */
    override fun onConnectionStateChange(currentGatt: BluetoothGatt, status: Int, newState: Int) {
        runOnMain {
            if (disposed || gatt != currentGatt) {
                return@runOnMain
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("connection status=" + gattStatusText(status) + "; newState=" + newState +
                    "; " + diagnostics("CONNECTION_STATE"))
                return@runOnMain
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                val wasReady = ready
                val msg = "connection status=GATT_SUCCESS(0); newState=0; " +
                    diagnostics("DISCONNECTED")
                cleanup()
                if (wasReady) {
                    pushConnectionEvent("disconnect", deviceId, msg)
                } else {
                    pushConnectionEvent("error", deviceId, msg)
                }
                return@runOnMain
            }

            if (newState != BluetoothProfile.STATE_CONNECTED) {
                return@runOnMain
            }

            // Per-connection state is reset before discovery, so counters and the MTU left from an
            // earlier connection do not carry over.
            try {
                connected = true
                servicesReady = false
                discoveryStarted = false
                cccdQueue = UTSArray()
                cccdIndex = 0
                cccdTotal = 0
                cccdUuid = ""
                negotiatedMtu = 23
                val deviceName = currentGatt.getDevice().getName()
                if (deviceName != null) {
                    name = deviceName
                }
                // The DISCOVER operation and its timeout are in place before discoverServices is
                // called, so a fast callback already finds operation set to "DISCOVER".
                discoveryStarted = true
                beginOperation("DISCOVER", "SERVICE_DISCOVERY")
                if (!currentGatt.discoverServices()) {
                    fail(diagnostics("DISCOVER_RETURNED_FALSE"))
                    return@runOnMain
                }
            } catch (e: Exception) {
                nativeError = exceptionText(e)
                fail(diagnostics("NATIVE_EXCEPTION"))
            }
        }
    }

    /**
     * Runs the checks in order: the characteristic exists, it has the notify or indicate bit, it
     * has a CCCD, and local registration succeeds. Each failed check calls fail and returns false.
     * On success the descriptor is only queued; pumpCccd writes it later.
     */
    private fun enableNotify(currentGatt: BluetoothGatt, ch: BluetoothGattCharacteristic?, label: String): Boolean {
        if (ch == null) {
            fail("missing=" + label + "; " + diagnostics("MISSING_CHARACTERISTIC"))
            return false
        }

        val properties = ch.getProperties()
        if ((properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0) {
            fail(label + " uuid=" + ch.getUuid() + "; props=" + properties + "; " +
                diagnostics("NOTIFY_UNSUPPORTED"))
            return false
        }

        val cccd = ch.getDescriptor(UUID_CCCD)
        if (cccd == null) {
            fail(label + " missing=CCCD; uuid=" + ch.getUuid() + "; " +
                diagnostics("MISSING_CCCD"))
            return false
        }

        if (!currentGatt.setCharacteristicNotification(ch, true)) {
            fail(label + " uuid=" + ch.getUuid() + "; props=" + properties + "; " +
                diagnostics("LOCAL_NOTIFY_RETURNED_FALSE"))
            return false
        }

        cccdQueue.push(cccd)
        return true
    }

    /**
     * Accepted only while DISCOVER is pending, so repeated discovery results after setup are
     * ignored.
     */
    override fun onServicesDiscovered(currentGatt: BluetoothGatt, status: Int) {
        runOnMain {
            if (!isCurrent(currentGatt) || operation != "DISCOVER") {
                return@runOnMain
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(diagnostics("discoverAsync=" + gattStatusText(status)))
                return@runOnMain
            }

            try {
                val service = currentGatt.getService(UUID_SERVICE)
                if (service == null) {
                    fail("uuid=" + UUID_SERVICE + "; " + diagnostics("MISSING_SERVICE"))
                    return@runOnMain
                }

                val cmd = service.getCharacteristic(UUID_CMD)
                if (cmd == null) {
                    fail("uuid=" + UUID_CMD + "; " + diagnostics("MISSING_CMD"))
                    return@runOnMain
                }

                cmdProperties = cmd.getProperties()
                activeLength = 0
                // The command characteristic must allow write without response, because rawWrite
                // uses only that write type.
                if ((cmdProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    fail("uuid=" + UUID_CMD + "; props=" + cmdProperties + "; " +
                        diagnostics("CMD_WRITE_NO_RESPONSE_UNSUPPORTED"))
                    return@runOnMain
                }

                chrCmd = cmd
                cccdQueue = UTSArray()
                cccdIndex = 0
                cccdTotal = 0
                if (!enableNotify(currentGatt, service.getCharacteristic(UUID_NOTIFY), "NOTIFY")) {
                    return@runOnMain
                }

                // Fixed before pumping starts; with the single notify characteristic it is 1, so
                // diagnostics show "cccd=1/1" during that write.
                cccdTotal = cccdQueue.length
                // completeOperation must run before pumpCccd, because pumpCccd proceeds only from
                // "IDLE".
                completeOperation()
                servicesReady = true
                pumpCccd()
            } catch (e: Exception) {
                nativeError = exceptionText(e)
                fail(diagnostics("NATIVE_EXCEPTION"))
            }
        }
    }

    /**
     * Writes one queued descriptor per call; onDescriptorWrite calls it again on success. When the
     * queue is empty it moves on to startMtu.
     */
    private fun pumpCccd() {
        if (disposed || !servicesReady || operation != "IDLE") {
            return
        }

        if (numberEquals(cccdQueue.length, 0)) {
            startMtu()
            return
        }

        val currentGatt = gatt
        if (currentGatt == null || !connected) {
            fail(diagnostics("GATT_CLOSED"))
            return
        }

        try {
            val cccd = cccdQueue.shift()!!
            activeCccd = cccd
            cccdIndex++
            cccdUuid = cccd.getCharacteristic().getUuid().toString()
            // A CCCD value is two bytes.
            activeLength = 2
            val props = cccd.getCharacteristic().getProperties()
            // Indication is used only when the characteristic cannot notify.
            val value = if ((props and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else if ((props and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            beginOperation("CCCD", "CCCD_WRITE")
            var syncRes: Int = 0
            // From API 33 writeDescriptor returns a status code where 0 means accepted. Older APIs
            // return a boolean, and false is mapped to -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                syncRes = currentGatt.writeDescriptor(cccd, value)
            } else {
                cccd.setValue(value)
                if (!currentGatt.writeDescriptor(cccd)) {
                    syncRes = -1
                }
            }

            // A non-zero result fails at once; otherwise the step waits for onDescriptorWrite or
            // the timeout.
            if (syncRes != 0) {
                fail(diagnostics("cccdSync=" + writeResultText(syncRes)))
            }
        } catch (e: Exception) {
            nativeError = exceptionText(e)
            fail(diagnostics("NATIVE_EXCEPTION"))
        }
    }

    /**
     * Matches by the characteristic UUID of the descriptor being written, so an unrelated
     * descriptor write completion is ignored.
     */
    override fun onDescriptorWrite(currentGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        runOnMain {
            if (!isCurrent(currentGatt) || operation != "CCCD" ||
                activeCccd == null ||
                descriptor.getCharacteristic().getUuid() != activeCccd!!.getCharacteristic().getUuid()) {
                return@runOnMain
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(diagnostics("cccdAsync=" + gattStatusText(status)))
                return@runOnMain
            }

            completeOperation()
            pumpCccd()
        }
    }

    /**
     * Only reachable from pumpCccd once the descriptor queue is empty; the MTU callback then
     * completes the setup.
     */
    private fun startMtu() {
        if (disposed || !servicesReady || operation != "IDLE") {
            return
        }

        val currentGatt = gatt
        if (currentGatt == null || !connected) {
            fail(diagnostics("GATT_CLOSED"))
            return
        }

        try {
            beginOperation("MTU", "MTU_REQUEST")
            activeLength = 0
            if (!currentGatt.requestMtu(MTU_REQUEST)) {
                fail(diagnostics("MTU_RETURNED_FALSE"))
            }
        } catch (e: Exception) {
            nativeError = exceptionText(e)
            fail(diagnostics("NATIVE_EXCEPTION"))
        }
    }

    /**
     * A successful MTU is recorded even when no MTU request is pending, so a later change updates
     * the write size limit. Only during the MTU step does it advance setup.
     */
    override fun onMtuChanged(currentGatt: BluetoothGatt, mtu: Int, status: Int) {
        runOnMain {
            if (!isCurrent(currentGatt)) {
                return@runOnMain
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                negotiatedMtu = mtu
            }

            if (operation != "MTU") {
                return@runOnMain
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(diagnostics("mtuAsync=" + gattStatusText(status) + "; reportedMtu=" + mtu))
                return@runOnMain
            }

            // A granted MTU below MIN_MTU fails the link rather than continuing with smaller
            // frames.
            if (mtu < MIN_MTU) {
                fail(diagnostics("MTU_TOO_SMALL"))
                return@runOnMain
            }

            completeOperation()
            completeReady()
        }
    }

    /**
     * The guard makes this one-shot: ready flips once, and only when every setup step has finished
     * and nothing is pending.
     */
    private fun completeReady() {
        if (disposed || !connected || !servicesReady || ready || operation != "IDLE") {
            return
        }

        if (negotiatedMtu < MIN_MTU) {
            fail(diagnostics("MTU_NOT_READY"))
            return
        }

        ready = true
        console.log("[SK30] gatt ready mtu=" + negotiatedMtu)
        pushConnectionEvent("ready", deviceId, name)
    }

    /**
     * Returns 0 when accepted, -1 when the link is closed or the platform refuses, and -2 on an
     * exception. On API 33 and later it returns the platform status code directly. Every write
     * uses WRITE_TYPE_NO_RESPONSE.
     */
    private fun rawWrite(data: UTSArray<Number>): Int {
        val currentGatt = gatt
        val cmd = chrCmd
        if (currentGatt == null || cmd == null || !connected) {
            nativeError = "GATT_CLOSED_OR_CMD_NULL"
            return -1
        }

        nativeError = ""
        try {
            val bytes = toByteArray(data)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return currentGatt.writeCharacteristic(cmd, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            }

            cmd.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            if (!cmd.setValue(bytes)) {
                nativeError = "setValue returned false"
                return -1
            }
            return if (currentGatt.writeCharacteristic(cmd)) 0 else -1
        } catch (e: Exception) {
            nativeError = exceptionText(e)
            return -2
        }
    }

    /**
     * Sends at most one queued frame per call. Writes are allowed only after ready and while no
     * setup step is pending.
     */
    private fun pumpWrites() {
        if (disposed || !ready || !connected || operation != "IDLE" ||
            gatt == null || chrCmd == null || numberEquals(writeQueue.length, 0)) {
            return
        }

        // Keeps at least minWriteGapMs between consecutive writes.
        val wait = minWriteGapMs - (Date.now() - lastWriteAt)
        // With lastWriteAt 1000 and now 1008, wait is 12, so one task is posted for 12 ms. If
        // writeTask is already set, that pump is left to run.
        if (wait > 0) {
            if (writeTask != null) {
                return
            }
            val task = MainThreadTask({
                writeTask = null
                pumpWrites()
            })
            writeTask = task
            mainHandler.postDelayed(task, Math.round(wait).toLong())
            return
        }

        val item = writeQueue.shift()!!
        activeWrite = item
        activeLength = item.data.length
        // Re-checked here because onMtuChanged can change negotiatedMtu after enqueueing. With MTU
        // 23, frames over 20 bytes fail the whole link.
        if (item.data.length > MAX_FRAME_BYTES || item.data.length > negotiatedMtu - 3) {
            operation = "CMD"
            fail(diagnostics("CMD_LENGTH_REJECTED"))
            return
        }

        val res = rawWrite(item.data)
        if (res != 0) {
            operation = "CMD"
            fail(diagnostics("cmdSync=" + writeResultText(res)))
            return
        }
        // After this the recursive call sees a wait of about 20 ms and schedules writeTask, so
        // queued frames go out one per gap rather than in a burst.
        lastWriteAt = Date.now()
        activeWrite = null
        pumpWrites()
    }

    /**
     * Returns false when the link is not ready or the queue is full. An oversized frame instead
     * fails the whole link. The data is copied, so later changes by the caller do not alter the
     * queued frame.
     */
    open fun enqueueWrite(data: UTSArray<Number>, key: String = "", latestOnly: Boolean = false): Boolean {
        if (disposed || !ready || !connected || gatt == null || chrCmd == null) {
            return false
        }

        activeLength = data.length
        if (data.length > MAX_FRAME_BYTES || data.length > negotiatedMtu - 3) {
            operation = "CMD"
            fail(diagnostics("CMD_LENGTH_REJECTED"))
            return false
        }

        val copy: UTSArray<Number> = UTSArray()
        var i: Number = 0
        while (i < data.length) {
            copy.push(data[i])
            i++
        }

        // Coalesces frames by key. An existing latestOnly entry takes the new data in its queue
        // position, and a non-latestOnly enqueue also clears its latestOnly flag. Entries that are
        // not latestOnly are skipped, so the new frame is appended after them.
        if (key != "") {
            var index: Number = 0
            while (index < writeQueue.length) {
                val queued = writeQueue[index]
                if (queued.key != key) {
                    index++
                    continue
                }

                if (latestOnly && queued.latestOnly) {
                    queued.data = copy
                    return true
                }

                if (!latestOnly && queued.latestOnly) {
                    queued.data = copy
                    queued.latestOnly = false
                    return true
                }
                index++
            }
        }

        // The cap of 32 applies only to appending, so coalesced updates still succeed when the
        // queue is full.
        if (writeQueue.length >= 32) {
            return false
        }

        writeQueue.push(QueuedWrite(copy, key, latestOnly))
        pumpWrites()
        return true
    }

    /**
     * Only failures matter: successful completions are ignored because pacing is timer-based, and
     * a failed command write ends the link.
     */
    override fun onCharacteristicWrite(currentGatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
        runOnMain {
            if (!isCurrent(currentGatt) || ch.getUuid() != UUID_CMD || status == BluetoothGatt.GATT_SUCCESS) {
                return@runOnMain
            }

            operation = "CMD"
            fail(diagnostics("cmdAsync=" + gattStatusText(status)))
        }
    }

    /**
     * Notifications are forwarded as a hex string, and only after ready, so values arriving during
     * setup are dropped.
     */
    private fun dispatchNotify(ch: BluetoothGattCharacteristic, value: ByteArray) {
        if (disposed || !ready || ch.getUuid() != UUID_NOTIFY) {
            return
        }

        pushConnectionEvent("notify", deviceId, bytesToHex(toNumberArray(value)))
    }

    /**
     * This two-argument form reads the value from the characteristic before posting, as a later
     * notification overwrites it; the three-argument form below receives it directly. Both go
     * through dispatchNotify.
     */
    override fun onCharacteristicChanged(currentGatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        val value = ch.getValue()
        runOnMain {
            dispatchNotify(ch, value)
        }
    }

    override fun onCharacteristicChanged(currentGatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
        runOnMain {
            dispatchNotify(ch, value)
        }
    }

    /**
     * A service change on the current link is treated as fatal, because the discovered
     * characteristics and descriptor setup may no longer match.
     */
    override fun onServiceChanged(currentGatt: BluetoothGatt) {
        runOnMain {
            if (!isCurrent(currentGatt)) {
                return@runOnMain
            }
            fail(diagnostics("SERVICE_CHANGED_RECONNECT_REQUIRED"))
        }
    }
}
