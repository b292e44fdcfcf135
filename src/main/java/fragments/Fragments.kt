/*
 * Links fragment stacks to entries; each stack creates its lifecycle dispatcher on construction,
 * and a top-level stack has a null parent.
 */
package fragments

import app.bridge.DispatchAdapter

/** A fragment manager's stack; nested under its parent fragment when it has one. */
class FragmentStack(@JvmField val parent: FragmentEntry?) {
    @JvmField
    val lifecycleDispatcher = DispatchAdapter(this)
}

class FragmentEntry(private val stack: FragmentStack) {
    fun fragmentStack(): FragmentStack = stack
}
