/*
 * Supplies what trigger registration runs on: a worker Handler on its own thread, flags with
 * optional overrides, warning and error log channels, and URI sources stored as two comma-joined
 * preference strings. DelayedRunner posts itself to that worker and, for kind 1, asks the
 * TriggerRegistrar for its next queued URI, so registration code can insist on the worker's
 * looper.
 */
package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.SparseArray

class TriggerUri(@JvmField val uri: Uri, @JvmField val source: Int, @JvmField val timestamp: Long)

class MeasurementFlag(val name: String, private val defaultValue: Any) {
    /**
     * An override wins whenever one is present; otherwise the default applies, so
     * TRIGGER_MAX_RETRY_DELAY with no override yields 60.
     */
    fun get(override: Any?): Any = override ?: defaultValue
}

object MeasurementFlags {
    @JvmField
    val TRIGGER_ERROR_CLASSIFICATION = MeasurementFlag("trigger_error_classification", true)

    @JvmField
    val TRIGGER_MAX_RETRY_DELAY = MeasurementFlag("trigger_max_retry_delay", 60)
}

class MeasurementConfig {
    val overrides = HashMap<MeasurementFlag, Any>()

    /**
     * Casts the flag's value to Boolean, so only Boolean flags fit here; TRIGGER_MAX_RETRY_DELAY's
     * Int would throw ClassCastException.
     */
    fun isEnabled(appId: String?, flag: MeasurementFlag): Boolean = flag.get(overrides[flag]) as Boolean
}

class MeasurementLog {
    val warning = Channel(Log.WARN)
    val error = Channel(Log.ERROR)

    class Channel(private val priority: Int) {
        // Logs under the tag "FA" at this channel's priority; log(3, "x", "bad") prints "bad: 3,
        // x".
        fun log(a: Any?, b: Any?, message: String) = logWith(message, a, b)

        fun logWith(message: String, vararg args: Any?) {
            Log.println(priority, "FA", message + ": " + args.joinToString(", "))
        }
    }

    companion object {
        @JvmStatic
        fun arg(value: Any?): Any? = value
    }
}

/** The stored URI sources: two parallel lists of sources and timestamps. */
class MeasurementPrefs(private val store: SharedPreferences) {
    val uriSources = StoredBundle()

    /**
     * Pairs the two lists by position and stops at the shorter one, so "3,5" with "100,200" gives
     * {3: 100, 5: 200}. A missing key splits to one empty piece that the filter drops, giving an
     * empty result; a repeated source keeps its later timestamp, and a non-numeric piece throws
     * NumberFormatException.
     */
    fun uriSourceTimestamps(): SparseArray<Long> {
        val result = SparseArray<Long>()
        val sources = store.getString("uriSources", "")!!.split(',').filter { it.isNotEmpty() }
        val timestamps = store.getString("uriTimestamps", "")!!.split(',').filter { it.isNotEmpty() }
        for (i in 0 until minOf(sources.size, timestamps.size)) {
            result.put(sources[i].toInt(), timestamps[i].toLong())
        }
        return result
    }

    inner class StoredBundle {
        /**
         * Both arrays must be in the bundle or the !! throws; the two strings go out in one edit,
         * which apply writes to disk in the background.
         */
        fun set(bundle: Bundle) {
            store.edit()
                .putString("uriSources", bundle.getIntArray("uriSources")!!.joinToString(","))
                .putString("uriTimestamps", bundle.getLongArray("uriTimestamps")!!.joinToString(","))
                .apply()
        }
    }
}

class MeasurementRuntime @JvmOverloads constructor(
    @JvmField val context: Context,
    looper: Looper = HandlerThread("measurement").apply { start() }.looper
) {
    @JvmField
    val worker = Handler(looper)
    val config = MeasurementConfig()
    val log = MeasurementLog()
    val prefs = MeasurementPrefs(context.getSharedPreferences("measurement.prefs", Context.MODE_PRIVATE))

    fun identity(): MeasurementRuntime = this

    fun appId(): String = context.packageName

    companion object {
        @JvmStatic
        fun checkLogReady(log: Any?) {
            checkNotNull(log) { "Component not created" }
        }

        @JvmStatic
        fun checkPrefsReady(prefs: Any?) {
            checkNotNull(prefs) { "Component not created" }
        }
    }
}

class DelayedRunner(private val registrar: TriggerRegistrar, runtime: MeasurementRuntime, private val kind: Int) : Runnable {
    private val handler = runtime.worker

    /**
     * Removing first keeps at most one posting of this runnable, so a second schedule replaces the
     * earlier delay instead of adding a run.
     */
    fun schedule(delayMs: Long) {
        handler.removeCallbacks(this)
        handler.postDelayed(this, delayMs)
    }

    override fun run() {
        if (kind == 1) registrar.registerNextTrigger()
    }
}

class MeasurementWorker

class ListenerHost

class KindedFactory(@JvmField val kind: Int)

class KindedMapper(@JvmField val kind: Int)

abstract class ExtrasBase {
    @JvmField
    val extraMap: MutableMap<Any?, Any?> = LinkedHashMap()
}
