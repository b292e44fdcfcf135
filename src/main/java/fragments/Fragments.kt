package fragments

import app.bridge.DispatchAdapter

class FragmentHost(@JvmField val owner: Any?)

/** A fragment manager's stack; nested under its parent fragment when it has one. */
class FragmentStack(@JvmField val host: FragmentHost, @JvmField val parent: FragmentEntry?) {
    @JvmField
    val lifecycleDispatcher = DispatchAdapter(this)
}

class FragmentEntry(private val stack: FragmentStack) {
    fun fragmentStack(): FragmentStack = stack
}
