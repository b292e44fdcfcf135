/*
 * Checks the call-state stream that DispatchAdapter feeds to an EventEmitter. Each phone-state
 * broadcast becomes a status map with the caller number, and subscribe first emits the current
 * call state when both call permissions are held. Unregister stops delivery. A buffered adapter
 * holds events in its primary list and flushes them on subscribe.
 */
package phonestate

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.*
import app.bridge.DispatchAdapter
import channels.EventEmitter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plugin.PluginBinding

@RunWith(RobolectricTestRunner::class)
class EventStreamsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Any?>()
    private val emitter = object : EventEmitter {
        override fun emit(event: Any?) { events += event }
    }
    private fun ev(status: String, number: String? = null) = mapOf("status" to status, "phoneNumber" to number)
    private fun broadcast(state: String, number: String? = null) {
        app.sendBroadcast(Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_INCOMING_NUMBER, number))
        // Broadcast receivers run on the main looper, so it is drained here; otherwise events
        // would still be empty at the assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun callStateStream() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG)
        val adapter = DispatchAdapter(PluginBinding(app))
        adapter.subscribe(null, emitter)
        broadcast(EXTRA_STATE_RINGING, "555")
        broadcast(EXTRA_STATE_OFFHOOK)
        broadcast(EXTRA_STATE_IDLE)
        // The first CALL_ENDED comes from subscribe, since the shadow call state starts idle; only
        // the ringing event carries the number.
        assertEquals(listOf(ev("CALL_ENDED"), ev("CALL_INCOMING", "555"), ev("CALL_STARTED"), ev("CALL_ENDED")), events)
        adapter.unregister()
        broadcast(EXTRA_STATE_RINGING, "1")
        assertEquals(4, events.size)
        // A second unregister throws, so each adapter may be unregistered only once.
        assertThrows(IllegalArgumentException::class.java) { adapter.unregister() }
    }

    @Test
    fun initialStateByPermissionsAndCallState() {
        val both = arrayOf(READ_PHONE_STATE, READ_CALL_LOG)
        // With both permissions, ringing gives CALL_INCOMING, off-hook gives CALL_STARTED and the
        // unknown state 7 gives NOTHING; with only one permission, subscribe emits nothing.
        for ((granted, state, want) in listOf(
            Triple(both, CALL_STATE_RINGING, "CALL_INCOMING"), Triple(both, CALL_STATE_OFFHOOK, "CALL_STARTED"),
            Triple(both, 7, "NOTHING"), Triple(arrayOf(READ_PHONE_STATE), 1, null), Triple(arrayOf(READ_CALL_LOG), 1, null))) {
            // Permissions persist across iterations, so both are revoked before the case's own set
            // is granted.
            shadowOf(app).denyPermissions(*both)
            shadowOf(app).grantPermissions(*granted)
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
            events.clear()
            val adapter = DispatchAdapter(PluginBinding(app))
            adapter.subscribe(null, emitter)
            assertEquals(listOfNotNull(want?.let { ev(it) }), events)
            broadcast(EXTRA_STATE_IDLE)
            assertEquals(ev("CALL_ENDED"), events.last())
            adapter.unregister()
        }
    }

    @Test
    fun bufferedStream() {
        val adapter = DispatchAdapter(5)
        val sent = listOf(mapOf("n" to 1), mapOf("n" to 2))
        val buffer = adapter.primary as ArrayList<Any?>
        buffer.addAll(sent)
        // Subscribe flushes the buffer in order and keeps the emitter as secondary until
        // unregister.
        adapter.subscribe(null, emitter)
        assertEquals(sent, events)
        assertTrue(buffer.isEmpty())
        assertSame(emitter, adapter.secondary)
        adapter.unregister()
        assertNull(adapter.secondary)
    }
}
