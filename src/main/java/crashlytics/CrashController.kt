/*
 * Moves crash files into a reports folder and sends stored reports to a server. collectOpenReports
 * moves each ".crash" file from the root into the reports folder; sendReports then reads every
 * file in the three report folders on the given executor and deletes each one the server accepts,
 * completing its task with the number sent.
 */
package crashlytics

import android.content.Context
import crashserver.ReportServer
import persistence.FileStore
import persistence.ReportPersistence
import tasks.CompletableTask
import tasks.TaskSource
import tasks.Tasks
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.Executor

/** Sends the stored reports to the crash-report server and deletes each one it accepts. */
class ReportCoordinator(@JvmField val persistence: ReportPersistence, private val server: ReportServer) {
    /**
     * The task fails with the first exception thrown, and reports after it are not tried;
     * otherwise the count includes only accepted reports, so three files with one refusal give 2.
     */
    fun sendReports(sessionId: String?, executor: Executor): CompletableTask {
        val sent = TaskSource()
        executor.execute {
            try {
                var count = 0
                for (report in persistence.reports()) {
                    // With a session id, only reports whose file names begin with it are sent;
                    // null sends them all.
                    if (sessionId != null && !report.name.startsWith(sessionId)) continue
                    if (server.send(report.name, report.readBytes())) {
                        report.delete()
                        count++
                    }
                }
                sent.trySetResult(count)
            } catch (e: Exception) {
                sent.trySetException(e)
            }
        }
        return sent.task
    }
}

class CrashExecutors(@JvmField val common: Executor)

class CollectionArbiter {
    @JvmField
    val approval = TaskSource()
}

class CrashController(context: Context, server: ReportServer, common: Executor) {
    @JvmField
    val fileStore = FileStore(context)

    @JvmField
    val coordinator = ReportCoordinator(ReportPersistence(fileStore), server)

    @JvmField
    val executors = CrashExecutors(common)

    @JvmField
    val unsentReportsHandled = TaskSource()

    @JvmField
    val collectionArbiter = CollectionArbiter()

    companion object {
        /** Crash files are written under the root as "<session id>.crash". */
        @JvmField
        val crashFileFilter = FilenameFilter { _, name -> name.endsWith(".crash") }

        @JvmStatic
        fun collectOpenReports(controller: CrashController): CompletableTask {
            val store = controller.fileStore
            // A null from listFiles becomes an empty list, and only files directly in the root are
            // matched, not those in the report subfolders.
            val open = FileStore.safeList(store.rootDir.listFiles(crashFileFilter))
            for (file in open) {
                file.renameTo(File(store.reportsDir, file.name))
            }
            return Tasks.forResult(open.size)
        }
    }
}

class SendCallback(@JvmField val controller: CrashController, @JvmField val includeSession: Boolean)
