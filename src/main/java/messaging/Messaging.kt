/*
 * Sends Bundles to a remote Messenger and matches each reply to its request by an integer id
 * carried in arg1, completing that request's task on the main looper. A reply may carry a new
 * Messenger that later sends go to, and unwrap turns a reply with an error string into a failed
 * task.
 */
package messaging

import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import tasks.CompletableTask
import tasks.SuccessStep
import tasks.TaskSource
import tasks.Tasks
import java.io.IOException
import java.util.concurrent.Executor

/** Sends requests to the messaging peer; replies arrive on the main looper. */
class RpcClient(@Volatile private var peer: Messenger) {
    private val pending = HashMap<Int, TaskSource>()
    private var nextId = 0
    private val replies = Messenger(Handler(Looper.getMainLooper()) { reply ->
        val source = synchronized(pending) { pending.remove(reply.arg1) }
        val data = reply.data
        @Suppress("DEPRECATION")
        (data.getParcelable<Messenger>("google.messenger"))?.let { peer = it }
        source?.trySetResult(data)
        true
    })

    fun send(bundle: Bundle?): CompletableTask {
        val source = TaskSource()
        // Ids count up from 0 under the same lock as the map, so two threads never get the same
        // one.
        val id = synchronized(pending) { nextId++.also { pending[it] = source } }
        val message = Message.obtain()
        message.arg1 = id
        message.data = bundle ?: Bundle()
        message.replyTo = replies
        try {
            peer.send(message)
        } catch (e: RemoteException) {
            // Drops the entry so the map keeps nothing for a message that was never delivered.
            synchronized(pending) { pending.remove(id) }
            source.trySetException(e)
        }
        return source.task
    }
}

object RpcExecutors {
    @JvmField
    val direct = Executor { it.run() }
}

object RpcContinuations {
    @JvmField
    val unwrap = SuccessStep { reply ->
        val error = (reply as Bundle?)?.getString("error")
        if (error != null) Tasks.forException(IOException(error)) else Tasks.forResult(reply)
    }
}

class MessengerCompat(@JvmField val binder: IBinder)
