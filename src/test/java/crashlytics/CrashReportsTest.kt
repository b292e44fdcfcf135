/*
 * Tests crash-report behaviour reached through DispatchAdapter: marker files, sending reports at
 * crash time, deleting or sending cached reports, and routing analytics messages to the latch and
 * the breadcrumb log. The CrashController runs its work inline, so every call has finished before
 * the assertions, and ReportServer records what it receives under file names. The store's root and
 * its three report directories hold all the state, checked by listing files.
 */
package crashlytics

import android.os.Bundle
import app.bridge.DispatchAdapter
import com.dexterous.flutterlocalnotifications.KindedHandler
import crashserver.ReportServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import shared.AppSettings
import tasks.TaskSource
import tasks.Tasks
import wrappers.CallbackAdapter
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CrashReportsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ReportServer()
    /**
     * Runs each task at once on the calling thread.
     */
    private val controller = CrashController(app, server, Executor(Runnable::run))
    private val store = controller.fileStore
    private val dirs = listOf(store.reportsDir, store.priorityReportsDir, store.nativeReportsDir)
    private fun put(dir: File, name: String, text: String = "x") = File(dir, name).writeText(text)
    private fun logged(m: String) = ShadowLog.getLogsForTag("FirebaseCrashlytics").any { m in it.msg }
    private fun msg(name: String?, params: Bundle?) =
        Bundle().apply { putString("name", name); putBundle("params", params) }
    private fun params(k: String, v: String) = Bundle().apply { putString(k, v) }
    private val callback = CallbackAdapter(app, null)
    /**
     * Kind 0 with the callback and a KindedHandler routes analytics messages to the callback's
     * latch and to crash.log in the store.
     */
    private val adapter = DispatchAdapter(callback, 0, KindedHandler(0, store))
    /**
     * Each breadcrumb is one line of crash.log.
     */
    private fun crumbs() = File(store.rootDir, "crash.log").readLines()

    @Test
    fun createsMarker() {
        // Creating the marker twice does no harm; it stays an empty file.
        repeat(2) { DispatchAdapter("m", 0, store).createMarker() }
        assertEquals(0L, File(store.rootDir, "m").apply { assertTrue(exists()) }.length())
        // The parent directory no exists in the root, so creation fails and is logged with the
        // marker name.
        DispatchAdapter("no/m", 0, store).createMarker()
        assertTrue(logged("Error creating marker: no/m"))
    }

    @Test
    fun sendsReportsAtCrashTime() {
        put(store.rootDir, "s1.crash")
        put(store.reportsDir, "s0")
        // Kind 26 with session s1 and true sends only that session's .crash file and leaves the
        // queued s0 report in place.
        val task = DispatchAdapter("s1", 26, SendCallback(controller, true)).execute(AppSettings())
        assertTrue(task.isSuccessful())
        assertEquals(setOf("s1.crash"), server.received.keys)
        assertEquals(listOf("s0"), store.reportsDir.list()!!.toList())
    }

    @Test
    fun crashTimeBranches() {
        put(store.rootDir, "s2.crash")
        // Null settings means nothing is sent and the reason is logged.
        DispatchAdapter("s2", 26, SendCallback(controller, false)).execute(null)
        assertTrue(server.received.isEmpty() && logged("cannot send reports at crash time"))
        put(store.priorityReportsDir, "s0")
        put(store.reportsDir, "empty", "")
        // With settings present, the session's crash file and the priority report are both sent.
        DispatchAdapter("s2", 26, SendCallback(controller, false)).execute(AppSettings())
        assertEquals(setOf("s2.crash", "s0"), server.received.keys)
        // The zero-length report in reportsDir is neither sent nor deleted.
        assertEquals(listOf("empty"), dirs.flatMap { it.list()!!.toList() })
    }

    @Test
    fun deletesCachedReports() {
        put(store.rootDir, "a.crash")
        put(store.rootDir, "keep")
        dirs.forEach { put(it, "r") }
        // false means discard: every .crash file and every report directory is cleared without
        // sending, while other root files survive.
        DispatchAdapter(null, 3, controller).execute(false)
        assertEquals(listOf("keep"), store.rootDir.listFiles()!!.filter { it.isFile }.map { it.name })
        assertTrue(dirs.all { it.list()!!.isEmpty() } && server.received.isEmpty())
        assertTrue(controller.unsentReportsHandled.task.isSuccessful())
    }

    @Test
    fun sendsCachedReportsOnceSettingsArrive() {
        val settings = TaskSource()
        put(store.rootDir, "a.crash")
        put(store.nativeReportsDir, "n")
        // true approves collection at once, but sending waits for the settings task, so nothing is
        // sent and nothing completes yet.
        val done = DispatchAdapter(settings.task, 3, controller).execute(true)
        assertTrue(controller.collectionArbiter.approval.task.isSuccessful())
        assertFalse(done.isComplete || controller.unsentReportsHandled.task.isComplete)
        assertTrue(server.received.isEmpty())
        // Completing the settings runs the waiting send inline, delivering the root crash file and
        // the native report.
        settings.trySetResult(AppSettings())
        assertTrue(done.isSuccessful() && controller.unsentReportsHandled.task.isSuccessful())
        assertEquals(setOf("a.crash", "n"), server.received.keys)
        put(store.reportsDir, "later")
        // Null settings leave the new report unsent and log the reason.
        DispatchAdapter(Tasks.forResult(null), 3, controller).execute(true)
        assertEquals(2, server.received.size)
        assertTrue(logged("cannot send cached reports"))
    }

    @Test
    fun routesAnalyticsMessages() {
        // An _ae event with _o set to clx opens the latch and writes no breadcrumb.
        adapter.onAnalyticsMessage(1, msg("_ae", params("_o", "clx")))
        // Any other event becomes a $A$ line with the name and its parameters as JSON.
        adapter.onAnalyticsMessage(2, msg("buy", params("item", "x")))
        assertEquals(0L, callback.latch.count)
        assertEquals(listOf("\$A\$:{\"name\":\"buy\",\"parameters\":{\"item\":\"x\"}}"), crumbs())
    }

    @Test
    fun analyticsBranches() {
        // A null name is dropped, and so is a non-_ae event whose _o is clx; only _ae with clx
        // touches the latch.
        adapter.onAnalyticsMessage(1, msg(null, params("_o", "x")))
        adapter.onAnalyticsMessage(2, msg("other", params("_o", "clx")))
        adapter.onAnalyticsMessage(3, msg("_ae", null))
        adapter.onAnalyticsMessage(4, msg("_ae", params("_o", "app")))
        // _ae with missing params or another _o is logged with {} or the given params, and the
        // latch stays closed.
        assertEquals(1L, callback.latch.count)
        assertEquals(listOf("{}", "{\"_o\":\"app\"}").map { "\$A\$:{\"name\":\"_ae\",\"parameters\":$it}" }, crumbs())
        // An adapter with no callback or handler accepts messages without throwing.
        DispatchAdapter(null, 0, null).apply { onAnalyticsMessage(5, msg("_ae", params("_o", "clx"))); onAnalyticsMessage(6, msg("e", null)) }
    }
}
