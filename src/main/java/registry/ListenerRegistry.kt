/*
 * Stores listeners in a copy-on-write list, so iterating never throws
 * ConcurrentModificationException while others are added.
 */
package registry

import listeners.RegistryListener
import java.util.concurrent.CopyOnWriteArrayList

class ListenerRegistry {
    @JvmField
    val listeners = CopyOnWriteArrayList<RegistryListener>()

    fun addListener(listener: RegistryListener) {
        listeners.add(listener)
    }
}
