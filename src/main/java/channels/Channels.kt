/*
 * Contracts for an event stream: a sink, and a handler that subscribes observers.
 */
package channels

/** The host's sink for one event stream. */
interface EventEmitter {
    fun emit(event: Any?)
}

interface EventStreamHandler {
    fun subscribe(arguments: Any?, observer: EventEmitter)

    fun unregister()
}
