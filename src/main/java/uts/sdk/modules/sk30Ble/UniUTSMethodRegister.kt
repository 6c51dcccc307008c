/*
 * Registers the "sk30-ble" module with UTSBridge as one dispatcher, which picks a function by
 * numeric methodId, checks the argument count, casts the arguments and returns that function's
 * result. The ids run 0 to 10, covering scan control (start, stop, drain results, take error),
 * connections (connect, drainEvents, disconnect, isConnected, connectedCount), write and
 * adapterState. The caller's id numbering must match this mapping.
 */
package uts.sdk.modules.sk30Ble

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {

	companion object {
		fun registerUTSMethod() {
			// Ids are compared with numberEquals, since methodId arrives as a Number whose
			// concrete type may vary.
			UTSBridge.registerUTSMethod("sk30-ble") UTSMethodFun@{ methodId:Number, args:Array<Any?> ->
				if (numberEquals(methodId, 0)) {
					// Each branch rejects a wrong argument count with a UTSError naming the
					// method, before any cast is tried.
					if (args.size != 0) {
						throw UTSError("startScan parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun startScan()
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 0) {
						throw UTSError("stopScan parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun stopScan()
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 0) {
						throw UTSError("drainScanResults parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun drainScanResults()
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 0) {
						throw UTSError("takeScanError parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun takeScanError()
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 2) {
						throw UTSError("connect parameters length error, got ${args.size} parameters")
					}
					// Both connect arguments are cast to String; a value of another type fails
					// here with a cast exception, not a UTSError.
					return@UTSMethodFun connect(args[0] as String, args[1] as String)
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 0) {
						throw UTSError("drainEvents parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun drainEvents()
				}
				if (numberEquals(methodId, 6)) {
					if (args.size != 1) {
						throw UTSError("disconnect parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun disconnect(args[0] as String)
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError("isConnected parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun isConnected(args[0] as String)
				}
				if (numberEquals(methodId, 8)) {
					if (args.size != 0) {
						throw UTSError("connectedCount parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun connectedCount()
				}
				if (numberEquals(methodId, 9)) {
					if (args.size != 2) {
						throw UTSError("write parameters length error, got ${args.size} parameters")
					}
					// The second write argument is expected as a UTSArray of Numbers holding the
					// payload.
					return@UTSMethodFun write(args[0] as String, args[1] as UTSArray<Number>)
				}
				if (numberEquals(methodId, 10)) {
					if (args.size != 0) {
						throw UTSError("adapterState parameters length error, got ${args.size} parameters")
					}
					return@UTSMethodFun adapterState()
				}
				// An id outside 0 to 10 ends here, for example methodId 11 gives "methodId 11 not
				// found in module sk30-ble".
				throw UTSError("methodId ${methodId.toString(10)} not found in module sk30-ble")
			}
		}
	}
}
