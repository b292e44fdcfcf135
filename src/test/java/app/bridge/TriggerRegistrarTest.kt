/*
 * Tests TriggerRegistrar's queue and its error handling, reached through
 * DispatchAdapter(registrar, uri).handleTriggerError on the main looper. Helpers build a registrar
 * with error classification on or off, a URI whose timestamp is ten times its source id, and a
 * failure check that demands exactly one new FA log line at a given level. Retriable errors
 * requeue and reset the delay; other errors requeue and schedule a retry after the current delay,
 * then double it; security errors drop the URI.
 */
package app.bridge

import adservices.MeasurementService
import android.net.Uri
import android.os.Looper
import android.util.Log
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Only passed to handleTriggerError, which the tests expect to treat as retriable.
 */
class ServiceUnavailableException : Exception("down")

@RunWith(RobolectricTestRunner::class)
class TriggerRegistrarTest {
    /**
     * Classification is on by default; on=false overrides TRIGGER_ERROR_CLASSIFICATION, and then
     * IllegalStateException and SecurityException only back off.
     */
    private fun reg(on: Boolean = true) = TriggerRegistrar(MeasurementRuntime(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
        .apply { if (!on) config.overrides[MeasurementFlags.TRIGGER_ERROR_CLASSIFICATION] = false }, MeasurementService())
    /**
     * Source s gets timestamp s*10, for example uri(2) is stored as 20L and read back by stored.
     */
    private fun uri(s: Int, u: String = "https://e.com/$s") = TriggerUri(Uri.parse(u), s, s * 10L)
    private fun stored(r: TriggerRegistrar, s: Int) = r.runtime.prefs.uriSourceTimestamps().get(s)
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun fail(r: TriggerRegistrar, t: TriggerUri, e: Exception, level: Int = Log.WARN) {
        // Counting the tag's logs first lets the check below demand exactly one new entry from
        // this call.
        val n = ShadowLog.getLogsForTag("FA").size
        DispatchAdapter(r, t).handleTriggerError(e)
        assertEquals(level, ShadowLog.getLogsForTag("FA").drop(n).single().type)
    }

    @Test
    fun registersQueuedUris() {
        val r = reg()
        val bad = uri(3, "http://e.com")
        r.pendingTriggers().addAll(listOf(uri(1), uri(2), bad))
        r.registerNextTrigger()
        idle()
        assertEquals(10L, stored(r, 1))
        assertEquals(20L, stored(r, 2))
        assertEquals(listOf(bad), r.pendingTriggers().toList())
        // The http URI failed once: a retry was scheduled and the delay doubled to 2.
        assertEquals(2, r.retryDelaySeconds)
        // After one second the retry runs, fails again and doubles the delay to 4.
        idle(1000)
        assertEquals(4, r.retryDelaySeconds)
    }

    @Test
    fun retriableErrorsRequeueWithoutSchedule() {
        for ((e, bg) in listOf(IllegalStateException("x") to false, RuntimeException("Background: garbage collected") to true,
                ServiceUnavailableException() to false)) {
            val r = reg()
            val t = uri(1)
            r.retryDelaySeconds = 8
            // Set to the opposite of the expected value, so the assertion proves the handler
            // writes it: the garbage-collected message sets it true and the other errors clear it.
            r.backgroundRestricted = !bg
            fail(r, t, e)
            assertEquals(listOf(t), r.pendingTriggers().toList())
            // Retriable errors drop the delay from 8 to 1 and leave retryTask null, so no retry
            // runs.
            assertEquals(1, r.retryDelaySeconds)
            assertEquals(bg, r.backgroundRestricted)
            assertNull(r.retryTask)
        }
    }

    @Test
    fun otherErrorsBackOff() {
        // The tuples are classification switch, error and starting delay; a SecurityException that
        // mentions READ_DEVICE_CONFIG backs off even with classification on, and 60 still doubles
        // to 120.
        for ((i, c) in listOf(Triple(true, RuntimeException("x"), 1), Triple(true, RuntimeException(), 4),
                Triple(true, SecurityException("no READ_DEVICE_CONFIG"), 60), Triple(false, IllegalStateException("x"), 2),
                Triple(false, SecurityException("no"), 2)).withIndex()) {
            val (on, e, d) = c
            val r = reg(on)
            val t = uri(i)
            r.retryDelaySeconds = d
            r.backgroundRestricted = true
            fail(r, t, e)
            assertEquals(listOf(t), r.pendingTriggers().toList())
            assertEquals(2 * d, r.retryDelaySeconds)
            // Only asserted with classification on; the off cases leave the flag unchecked.
            if (on) assertFalse(r.backgroundRestricted)
            // The retry fires exactly d seconds later: one millisecond short nothing is stored,
            // and at d*1000 ms source i is stored with timestamp i*10.
            idle(d * 1000L - 1)
            assertNull(stored(r, i))
            idle(1)
            assertEquals(i * 10L, stored(r, i))
        }
        val r = reg()
        val t = uri(9)
        // 61 is past the largest delay the loop doubles, so the delay resets to 1 and nothing is
        // scheduled, though the URI is still requeued.
        r.retryDelaySeconds = 61
        fail(r, t, RuntimeException("x"))
        assertEquals(listOf(t), r.pendingTriggers().toList())
        assertEquals(1, r.retryDelaySeconds)
        assertNull(r.retryTask)
    }

    @Test
    fun securityErrorDropsUri() {
        val r = reg()
        r.retryDelaySeconds = 8
        r.pendingTriggers().add(uri(2))
        fail(r, uri(1), SecurityException("denied"), Log.ERROR)
        // A fresh registrar reads the same preferences, which shows the dropped URI's timestamp
        // was still persisted.
        assertEquals(10L, reg().runtime.prefs.uriSourceTimestamps().get(1))
        assertEquals(1, r.retryDelaySeconds)
        // The drop also starts the next queued URI without waiting for a delay, so one idle stores
        // source 2 and empties the queue.
        idle()
        assertEquals(20L, stored(r, 2))
        assertTrue(r.pendingTriggers().isEmpty())
    }

    @Test
    fun refusesCallsOffWorker() {
        // Without an explicit looper the runtime runs its own worker, so calling from the test
        // thread throws.
        val r = TriggerRegistrar(MeasurementRuntime(RuntimeEnvironment.getApplication()), MeasurementService())
        assertThrows(IllegalStateException::class.java) { DispatchAdapter(r, uri(1)).handleTriggerError(RuntimeException()) }
        // Quits the worker's looper so its thread does not outlive the test.
        r.runtime.worker.looper.quit()
    }
}
