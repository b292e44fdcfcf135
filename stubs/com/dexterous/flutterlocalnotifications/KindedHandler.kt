// Stands for a helper class of a bundled library: kind 0 writes analytics events as breadcrumbs
// into the crash log, kind 1 and 2 create instances, kind 11 sends cached crash reports once settings arrive.
package com.dexterous.flutterlocalnotifications

import android.os.Bundle
import android.util.Log
import app.bridge.DispatchAdapter
import constructors.InstanceFactory
import crashlytics.CrashController
import events.AnalyticsReceiver
import org.json.JSONObject
import persistence.FileStore
import tasks.CompletableTask
import tasks.SuccessStep
import tasks.Tasks
import java.io.File
import java.lang.reflect.ParameterizedType
import java.util.EnumMap

/**
 * Logs each analytics event as a JSON line in crash.log, sends cached crash reports once non-null
 * settings arrive, and builds an EnumMap for kind 2 or else a constructor-less instance.
 */
class KindedHandler(private val kind: Int, private val arg: Any?) : AnalyticsReceiver, SuccessStep, InstanceFactory {
    override fun onEvent(name: String, params: Bundle) {
        val json = JSONObject().put("name", name)
        json.put("parameters", JSONObject().apply { for (key in params.keySet()) put(key, params.get(key)) })
        File((arg as FileStore).rootDir, "crash.log").appendText("\$A\$:$json\n")
    }

    override fun execute(obj: Any?): CompletableTask {
        if (obj == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send cached reports.", null)
            return Tasks.forResult(null)
        }
        val controller = (arg as DispatchAdapter).secondary as CrashController
        CrashController.collectOpenReports(controller)
        return controller.coordinator.sendReports(null, controller.executors.common)
            .addListener { controller.unsentReportsHandled.trySetResult(null) }
    }

    override fun create(): Any? {
        if (kind == 2) {
            val keyType = ((arg as? ParameterizedType)?.actualTypeArguments?.get(0) as? Class<*>)
                ?: throw IllegalStateException("Invalid EnumMap type: $arg")
            return EnumMap::class.java.getConstructor(Class::class.java).newInstance(keyType)
        }
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, arg as Class<*>)
    }
}
