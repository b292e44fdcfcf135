/*
 * Keeps loaders in a view model keyed by integer id, each wrapped with its callbacks in a LiveData
 * whose toString describes the loader.
 */
package loaderstate

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import collections.LookupMap
import debug.ClassTags

class Loader {
    @JvmField var listener: Any? = null
    @JvmField var started = false
    @JvmField var contentChanged = false
    @JvmField var abandoned = false
    @JvmField var reset = false
    @JvmField var task: Any? = null
    @JvmField var cancellingTask: Any? = null
}

class LoaderCallbacks {
    @JvmField
    var deliveredData = false
}

class LoaderInfo(@JvmField val loader: Loader, @JvmField val callbacks: LoaderCallbacks?) : LiveData() {
    /**
     * Gives, for example, LoaderInfo{1a2b #0 : Loader{3c4d}}; the second closing brace closes the
     * one ClassTags leaves open.
     */
    override fun toString(): String {
        val builder = StringBuilder(64).append("LoaderInfo{").append(Integer.toHexString(System.identityHashCode(this))).append(" #0 : ")
        ClassTags.append(loader, builder)
        return builder.append("}}").toString()
    }
}

class LoaderViewModel : ViewModel() {
    @JvmField
    val loaders = LookupMap<Int, LoaderInfo>()
}
