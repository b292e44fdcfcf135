// Stands for the AndroidX lifecycle types that the loader manager uses: owner, view-model store, view model,
// the creation-extras key and live data.
package androidx.lifecycle

interface s_2

class N_2 {
    @JvmField
    val a = HashMap<String, L_2>()
}

open class L_2 {
    @JvmField
    var cleared = false

    fun a() {
        cleared = true
    }
}

object M_2 {
    @JvmField
    val b = Any()
}

open class z_2 {
    @JvmField
    var data: Any? = k

    @JvmField
    var activeCount = 0

    companion object {
        @JvmField
        val k = Any()
    }
}
