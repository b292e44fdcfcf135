// Stands for the AndroidX lifecycle types whose inner parts the loader manager reaches: the view-model store's
// map, a view model's clear(), the view-model key of the creation extras and live data's not-set sentinel.
package androidx.lifecycle

class ViewModelStore {
    @JvmField
    val map = HashMap<String, ViewModel>()
}

open class ViewModel {
    @JvmField
    var cleared = false

    /**
     * Only sets the flag; the library's clear() also calls onCleared().
     */
    fun clear() {
        cleared = true
    }
}

object ViewModelProvider {
    object NewInstanceFactory {
        @JvmField
        val VIEW_MODEL_KEY = Any()
    }
}

open class LiveData {
    @JvmField
    var data: Any? = NOT_SET

    @JvmField
    var activeCount = 0

    companion object {
        @JvmField
        val NOT_SET = Any()
    }
}
