/*
 * Holds an optional dispatch adapter, null until one is assigned.
 */
package inputchannel

import app.bridge.DispatchAdapter

class InputChannel {
    @JvmField
    var handler: DispatchAdapter? = null
}
