/*
 * Binds to the store's review service and runs requests on its own worker thread. ServiceCall
 * records the task source and calls run on the worker: with a binder present the request runs at
 * once, otherwise it waits in a list until the connection arrives. The first waiting request
 * starts the bind, and connection callbacks are reposted to the worker, so the waiting list is
 * touched only there.
 */
package playservice

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.IInterface
import app.bridge.DispatchAdapter
import tasks.TaskSource

/** The store's review service as this process reaches it through its binder. */
interface ReviewService : IInterface {
    fun requestReviewFlow(packageName: String): PendingIntent

    companion object {
        const val DESCRIPTOR = "playservice.ReviewService"
        const val ACTION = "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"
    }
}

/** Binds the store's service on first use and runs requests on its worker once connected. */
class ServiceConnector(private val context: Context, private val intent: Intent) : ServiceConnection {
    @JvmField
    val lock = Any()

    @JvmField
    val pendingSources = HashSet<TaskSource?>()

    @Volatile
    var binder: IBinder? = null
        private set

    private val worker = Handler(HandlerThread("ServiceConnector").apply { start() }.looper)
    private val waiting = ArrayList<Pair<Runnable, TaskSource>>()

    fun handler(): Handler = worker

    /** Called on the worker. */
    fun run(request: Runnable, errorSource: TaskSource) {
        if (binder != null) return request.run()
        waiting.add(request to errorSource)
        // Only the request that makes the list non-empty binds; later ones wait for the same
        // connection. A refused bind fails every waiting request's error source.
        if (waiting.size == 1 && !context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            fail(IllegalStateException("Failed to bind to the service."))
        }
    }

    private fun fail(e: Exception) {
        waiting.forEach { it.second.trySetException(e) }
        waiting.clear()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        worker.post {
            binder = service
            // A null binder fails all waiting requests and leaves binder null, so the next run
            // queues again and binds anew.
            if (service == null) return@post fail(IllegalStateException("The service returned no binder."))
            waiting.forEach { it.first.run() }
            waiting.clear()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // After a disconnect, later requests queue, and the first of them binds again.
        worker.post { binder = null }
    }
}

class ServiceCall(
    private val service: ServiceConnector,
    private val source: TaskSource,
    private val errorSource: TaskSource,
    private val request: Runnable
) : Runnable {
    override fun run() {
        synchronized(service.lock) {
            service.pendingSources.add(source)
        }
        source.task.addListener(DispatchAdapter(service, 5, source))
        service.run(request, errorSource)
    }
}
