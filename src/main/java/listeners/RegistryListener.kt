package listeners

import app.bridge.DispatchAdapter

/**
 * Wraps one dispatch adapter so it can be kept in a ListenerRegistry.
 */
class RegistryListener(@JvmField val adapter: DispatchAdapter)
