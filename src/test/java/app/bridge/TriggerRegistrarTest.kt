package app.bridge

import adservices.MeasurementService
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriggerRegistrarTest {
    @Test
    fun registersQueuedUris() {
        val runtime = MeasurementRuntime(RuntimeEnvironment.getApplication(), Looper.getMainLooper())
        val registrar = TriggerRegistrar(runtime, MeasurementService())
        registrar.pendingTriggers().add(TriggerUri(Uri.parse("https://example.com/t"), 3, 1000L))
        registrar.registerNextTrigger()
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1000L, runtime.prefs.uriSourceTimestamps().get(3))
    }
}
