/*
 * Registers the "sk30-permissions" module with UTSBridge, so methodId 0 with exactly one
 * UTSCallback argument runs requestSk30Permissions. A Kotlin function wraps the JS callback, and
 * any other id throws a UTSError.
 */
package uts.sdk.modules.sk30Permissions

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {

	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("sk30-permissions") UTSMethodFun@{ methodId:Number, args:Array<Any?> ->
				if (numberEquals(methodId, 0)) {
					if (args.size != 1) {
						throw UTSError("requestSk30Permissions parameters length error, got ${args.size} parameters")
					}
					// 同一个 JS 回调只包装一次，包装结果缓存在 UTSCallback 上
					var fnJS = (args[0] as UTSCallback).fnJS
					if (fnJS == null) {
						fnJS = fun(arg0:Boolean, arg1:String) {
							(args[0] as UTSCallback).invoke(arg0, arg1)
						}
						(args[0] as UTSCallback).fnJS = fnJS
					}
					// Both the cached and the new wrapper are cast to the (Boolean, String)
					// function type that requestSk30Permissions takes.
					return@UTSMethodFun requestSk30Permissions(fnJS as (Boolean, String) -> Unit)
				}
				throw UTSError("methodId ${methodId.toString(10)} not found in module sk30-permissions")
			}
		}
	}
}
