/*
 * Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: the bridge that
 * keeps each module's dispatcher and lets the host call it, the callback and error types, and
 * UTSAndroid, which answers with the context and activity the host sets and asks Android itself
 * for permissions.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

open class UTSError(message: String) : Exception(message)

/** The host's function, which receives the values the plug-in passes to invoke. */
open class UTSCallback(private val hostFunction: (Array<out Any?>) -> Unit) {
	var fnJS: Any? = null

	fun invoke(vararg args: Any?) = hostFunction(args)
}

object UTSBridge {
	private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()

	fun registerUTSMethod(moduleName: String, dispatcher: (Number, Array<Any?>) -> Any?) {
		modules[moduleName] = dispatcher
	}

	/** The host's call: a module's function by its numeric methodId. */
	fun call(moduleName: String, methodId: Number, vararg args: Any?): Any? {
		val dispatcher = modules[moduleName] ?: throw UTSError("module $moduleName not registered")
		return dispatcher(methodId, arrayOf(*args))
	}
}

object UTSAndroid {
	/** Set by the host. */
	var context: Context? = null
	var activity: Activity? = null

	fun getAppContext(): Context? = context

	fun getUniActivity(): Activity? = activity

	private fun granted(activity: Activity, permission: String): Boolean =
		activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

	fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
		permissions.all { granted(activity, it) }

	/**
	 * Asks Android for the permissions, then answers from what it reports for each: the granted
	 * ones to success (true when all are), the refused ones to fail, with doNotAskAgain when
	 * Android would show no rationale for any of them.
	 */
	fun requestSystemPermission(activity: Activity, permissions: UTSArray<String>,
			success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit) {
		activity.requestPermissions(permissions.toTypedArray(), 0)
		val allowed = UTSArray<String>()
		val refused = UTSArray<String>()
		for (permission in permissions) {
			(if (granted(activity, permission)) allowed else refused).push(permission)
		}
		if (allowed.isNotEmpty()) success(refused.isEmpty(), allowed)
		if (refused.isNotEmpty()) fail(refused.none { activity.shouldShowRequestPermissionRationale(it) }, refused)
	}
}
