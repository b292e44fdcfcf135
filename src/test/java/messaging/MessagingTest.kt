/*
 * Tests resending over a messenger returned in a reply, and wrapping binders as Messenger or
 * MessengerCompat. MessagingPeer on the main looper answers RpcClient requests, so each send
 * completes only after the looper is idled.
 */
package messaging

import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import app.bridge.DispatchAdapter
import gmscore.MessagingPeer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import tasks.CompletableTask
import tasks.Tasks
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val rpc get() = RpcClient(MessagingPeer(Looper.getMainLooper()).messenger)

    private fun resend(key: String): CompletableTask {
        val r = rpc
        val req = Bundle().apply { putString(key, "v") }
        val first = r.send(req)
        ShadowLooper.idleMainLooper()
        // The first reply carries google.messenger, which the resend uses.
        assertTrue((first.getResult() as Bundle).containsKey("google.messenger"))
        // then sends req again over that messenger; the result arrives after the next idle.
        val t = DispatchAdapter(r, 0, req).then(first) as CompletableTask
        ShadowLooper.idleMainLooper()
        return t
    }

    @Test
    fun resendsOverHandedMessenger() {
        assertEquals("v", (resend("k").getResult() as Bundle).getString("k"))
    }

    @Test
    fun resendFailsOnErrorAndPassesOthers() {
        // A request keyed error gets a failed task whose IOException carries the value as its
        // message.
        val e = resend("error").exception
        assertTrue(e is IOException && e.message == "v")
        // Failures, replies without google.messenger and null results come back as the same task,
        // unchanged.
        for (t in listOf(Tasks.forException(Exception()), Tasks.forResult(Bundle()), Tasks.forResult(null)))
            assertSame(t, DispatchAdapter(rpc, 0, Bundle()).then(t))
    }

    @Test
    fun wrapsMessengerBinders() {
        val m = Messenger(Handler(Looper.getMainLooper()))
        // A plain messenger binder becomes a Messenger in primary.
        DispatchAdapter(m.binder).run { assertEquals(m, primary); assertNull(secondary) }
        val b = Binder().apply { attachInterface(null, "com.google.android.gms.iid.IMessengerCompat") }
        // The IMessengerCompat descriptor yields a MessengerCompat in secondary instead.
        DispatchAdapter(b).run { assertNull(primary); assertSame(b, (secondary as MessengerCompat).binder) }
        for (d in listOf("x", null))
            // Any other descriptor, or none, throws RemoteException.
            assertThrows(RemoteException::class.java) { DispatchAdapter(Binder().apply { attachInterface(null, d) }) }
        // Each of those two refusals logs once under this tag.
        assertEquals(2, ShadowLog.getLogsForTag("MessengerIpcClient").size)
    }
}
