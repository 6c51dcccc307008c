/*
 * Wraps a lambda as a Runnable, so runOnMain can post it to mainHandler.
 */
package uts.sdk.modules.sk30Ble

open class MainThreadTask(private var action: () -> Unit) : Runnable {
	override fun run() {
		action()
	}
}
