/*
 * MappedSource emits a fixed list to a suspending receiver, in order; MappingReceiver applies its
 * mapper before forwarding, or passes values through when the mapper is null.
 */
package flows

import transforms.ValueMapper

interface FlowReceiver {
    suspend fun emit(value: Any?)
}

interface FlowSource {
    suspend fun invokeWith(receiver: FlowReceiver)
}

class MappedSource(private val values: List<Any?>) : FlowSource {
    override suspend fun invokeWith(receiver: FlowReceiver) {
        for (value in values) receiver.emit(value)
    }
}

class MappingReceiver(private val receiver: FlowReceiver, private val mapper: ValueMapper?, @JvmField val kind: Int) : FlowReceiver {
    override suspend fun emit(value: Any?) {
        receiver.emit(if (mapper == null) value else mapper.map(value))
    }
}
