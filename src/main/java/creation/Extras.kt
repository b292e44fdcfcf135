/*
 * MutableExtras copies another's entries into its own map at construction; EmptyExtras is one
 * shared empty instance.
 */
package creation

import app.bridge.ExtrasBase

class MutableExtras(initial: ExtrasBase) : ExtrasBase() {
    init {
        extraMap.putAll(initial.extraMap)
    }
}

class EmptyExtras private constructor() : ExtrasBase() {
    companion object {
        @JvmField
        val instance = EmptyExtras()
    }
}
