/*
 * Drives four DispatchAdapter uses under Robolectric and prints what each produced instead of
 * asserting it.
 */
package app.bridge

import adservices.MeasurementService
import android.net.Uri
import android.os.Looper
import channels.EventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import persistence.FileStore
import reflection.TypeRef
import java.util.SortedMap

/** A caller's part for trigger URIs, the crash marker, an event stream and instance construction; run it with the README's example command. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val runtime = MeasurementRuntime(context, Looper.getMainLooper())
        val registrar = TriggerRegistrar(runtime, MeasurementService())
        // Queued in this order; nothing is stored yet, because registration work is posted to the
        // main looper.
        registrar.pendingTriggers().add(TriggerUri(Uri.parse("https://example.com/trigger"), 7, 2000L))
        registrar.pendingTriggers().add(TriggerUri(Uri.parse("ftp://bad"), 8, 3000L))
        registrar.registerNextTrigger()
        // Runs the posted registration work; without it the print would show no stored sources and
        // an untouched queue.
        shadowOf(Looper.getMainLooper()).idle()
        println("Stored sources: ${runtime.prefs.uriSourceTimestamps()}, pending: ${registrar.pendingTriggers().size}, next delay: ${registrar.retryDelaySeconds} s")

        val store = FileStore(context)
        // Writes an empty file named crash_marker under store.rootDir, which the next line checks
        // for.
        DispatchAdapter("crash_marker", 0, store).createMarker()
        println("Marker exists: ${java.io.File(store.rootDir, "crash_marker").exists()}")

        // The event added to primary just below is buffered before any emitter subscribes, so the
        // Emitted lines show whether subscribe passes buffered entries on.
        val stream = DispatchAdapter(5)
        (stream.primary as ArrayList<Any?>).add(mapOf("event" to "buffered"))
        stream.subscribe(null, object : EventEmitter {
            override fun emit(event: Any?) = println("Emitted: $event")
        })

        // An empty creator map, kind 15 and no filters, as ConstructionTest builds it, so
        // construction falls back to the built-in defaults.
        val creators = DispatchAdapter(HashMap<Any?, Any?>(), 15, emptyList<Any?>())
        // Reads the declared generic type of sample, SortedMap<String, Int>, so findConstructor
        // sees the type arguments and not just the raw class.
        val type = Example::class.java.getDeclaredField("sample").genericType
        println("Created: ${creators.findConstructor(TypeRef<Any?>(type)).create()?.javaClass}")
    }

    /**
     * Never read as a value; it exists only so its declared generic type can be fetched by
     * reflection.
     */
    private val sample: SortedMap<String, Int>? = null
}
