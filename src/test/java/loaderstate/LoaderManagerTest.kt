/*
 * Tests the loader-manager form of DispatchAdapter, built from an owner and a ViewModelStore: one
 * LoaderViewModel per store under the default key, its toString and its dump text. Dump output is
 * compared line by line, so lines() rebuilds the expected block for each loader. A last test
 * checks that lifecycle dispatch from a nested fragment stack reaches the root stack's listener
 * list.
 */
package loaderstate

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import app.bridge.DispatchAdapter
import fragments.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList

class Owner : LifecycleOwner {
    /**
     * Any access throws, so passing tests show the code under test never reads the lifecycle.
     */
    override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
}

@RunWith(RobolectricTestRunner::class)
class LoaderManagerTest {
    /**
     * The tests read and seed the store's map directly with this key.
     */
    private val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:loaderstate.LoaderViewModel"
    private fun hex(o: Any) = Integer.toHexString(System.identityHashCode(o))
    /**
     * The dump is written with a "> " prefix, which every expected line carries.
     */
    private fun dump(m: DispatchAdapter) = StringWriter().also { m.dump("> ", PrintWriter(it)) }.toString().lines()

    /**
     * Builds the nine lines per loader: header, id and args, loader, its id and listener, any
     * extra lines, data, started state, and a blank line.
     */
    private fun lines(k: Int, i: LoaderInfo, mid: List<String>, data: String, started: Boolean) =
        listOf(">   #$k: $i", ">     mId=0 mArgs=null", ">     mLoader=${i.loader}", ">       mId=0 mListener=${i.loader.listener}") +
            mid + listOf(">     mData=$data}", ">     mStarted=$started", "")

    @Test
    fun loaderManager() {
        val store = ViewModelStore()
        val owner = Owner()
        val a = DispatchAdapter(owner, store)
        // A second adapter on the same store reuses the same model.
        assertSame(a.secondary, DispatchAdapter(owner, store).secondary)
        assertSame(a.secondary, store.map[key])
        assertEquals("LoaderManager{${hex(a)} in Owner{${hex(owner)}}}", a.toString())
        // With no loaders the dump is a single empty line.
        assertEquals(listOf(""), dump(a))
    }

    @Test
    fun replacesOtherModel() {
        val old = ViewModel()
        val store = ViewModelStore().apply { map[key] = old }
        // A different ViewModel under the key is replaced and cleared, and a null owner is
        // accepted.
        assertSame(DispatchAdapter(null, store).secondary as LoaderViewModel, store.map[key])
        assertTrue(old.cleared)
    }

    @Test
    fun dumpLines() {
        val m = DispatchAdapter(Owner(), ViewModelStore())
        val loaders = (m.secondary as LoaderViewModel).loaders
        fun l(set: Loader.() -> Unit) = Loader().apply(set)
        listOf(
            l {} to null,
            l { started = true } to "mStarted=true mContentChanged=false mProcessingChange=false",
            l { contentChanged = true } to "mStarted=false mContentChanged=true mProcessingChange=false",
            l { abandoned = true } to "mAbandoned=true mReset=false",
            l { reset = true } to "mAbandoned=false mReset=true",
            l { task = "t" } to "mTask=t waiting=false",
            l { cancellingTask = "c" } to "mCancellingTask=c waiting=false",
        ).forEach { (loader, line) ->
            val i = LoaderInfo(loader, null)
            // Reusing id 7 replaces the previous entry, so each dump shows exactly one loader; a
            // fresh loader adds no detail line, and each set flag adds one.
            loaders.put(7, i)
            assertEquals(listOf("> Loaders:") + lines(7, i, listOfNotNull(line?.let { ">       $it" }), "null", false), dump(m))
        }
        val cb = LoaderCallbacks().apply { deliveredData = true }
        val i = LoaderInfo(l { listener = "x" }, cb).apply { data = "d"; activeCount = 1 }
        loaders.put(8, i)
        // Callbacks add two lines and activeCount 1 makes mStarted true; the last nine lines are
        // this loader's block.
        assertEquals(lines(8, i, listOf(">     mCallbacks=$cb", ">       mDeliveredData=true"), "String{${hex("d")}", true), dump(m).takeLast(9))
    }

    @Test
    fun nestedStackReachesParent() {
        val root = FragmentStack(null)
        val mid = FragmentStack(FragmentEntry(root))
        val f = FragmentEntry(mid)
        // The dispatcher of a stack two levels below root.
        val d = FragmentStack(FragmentEntry(mid)).lifecycleDispatcher
        // Root's listener list: dispatch from the nested stack walks up the parents and iterates
        // this list.
        val list = root.lifecycleDispatcher.secondary as CopyOnWriteArrayList<Any?>
        listOf<DispatchAdapter.() -> Unit>(
            { dispatchActivityCreated(f, false) }, { dispatchPreAttached(f, false) }, { dispatchStarted(f, false) },
            { dispatchResumed(f, false) }, { dispatchPaused(f, false) }, { dispatchStopped(f, false) },
            { dispatchAttached(f, false) }, { dispatchViewDestroyed(f, false) }, { dispatchDestroyed(f, false) },
            { dispatchSaveInstanceState(f, null, false) }, { dispatchDetached(f, false) },
            { dispatchCreated(f, false) }, { dispatchPreCreated(f, false) },
        ).forEach { call ->
            list.clear()
            // An empty list makes the call a no-op.
            d.call()
            // A plain object is not a callback, so the cast during dispatch throws.
            list.add(Any())
            assertThrows(ClassCastException::class.java) { d.call() }
            // A null entry is dereferenced and throws.
            list[0] = null
            assertThrows(NullPointerException::class.java) { d.call() }
        }
    }
}
