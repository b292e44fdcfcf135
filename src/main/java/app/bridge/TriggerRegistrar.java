/*
 * Feeds queued trigger URIs to the measurement service one at a time on the runtime's worker
 * thread: each call takes the head of the queue, marks a registration in flight and, on success,
 * saves URI sources and moves on. The queue and flags have no locking; the shown code reaches them
 * only after checkThread or from callbacks run through the worker.
 */
package app.bridge;

import android.os.Looper;
import android.os.OutcomeReceiver;

import java.util.LinkedList;
import java.util.Queue;

import adservices.MeasurementService;

/** Hands queued trigger URIs, one at a time, to the ad-services measurement API. */
public class TriggerRegistrar {
    public final MeasurementRuntime runtime;
    public boolean registering;
    public boolean backgroundRestricted;
    public int retryDelaySeconds = 1;
    public DelayedRunner retryTask;
    private final Queue<TriggerUri> pending = new LinkedList<>();
    private final MeasurementService service;

    public TriggerRegistrar(MeasurementRuntime runtime, MeasurementService service) {
        this.runtime = runtime;
        this.service = service;
    }

    public Queue<TriggerUri> pendingTriggers() {
        return pending;
    }

    public void checkThread() {
        if (Looper.myLooper() != runtime.worker.getLooper()) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }

    public void registerNextTrigger() {
        checkThread();
        // A call made while a registration is in flight does nothing; onResult starts the next
        // one.
        if (registering) {
            return;
        }
        TriggerUri next = pending.poll();
        if (next == null) {
            return;
        }
        registering = true;
        // The executor posts to the worker, so callbacks delivered through it run there and
        // onResult's call back into this method passes checkThread.
        service.registerTrigger(next.uri, runtime.worker::post, new OutcomeReceiver<Object, Exception>() {
            @Override
            public void onResult(Object result) {
                registering = false;
                new DispatchAdapter(TriggerRegistrar.this, next).saveUriSources();
                registerNextTrigger();
            }

            @Override
            public void onError(Exception error) {
                new DispatchAdapter(TriggerRegistrar.this, next).handleTriggerError(error);
            }
        });
    }
}
