/*
 * Lays out crash-report folders under the app's files directory; each folder getter creates its
 * directory on every access, and ReportPersistence lists the files of the three report folders in
 * a fixed order.
 */
package persistence

import android.content.Context
import java.io.File

class FileStore(context: Context) {
    @JvmField
    val rootDir = File(context.filesDir, "crash-reports").apply { mkdirs() }

    val reportsDir: File
        get() = folder("reports")

    val priorityReportsDir: File
        get() = folder("priority-reports")

    val nativeReportsDir: File
        get() = folder("native-reports")

    private fun folder(name: String) = File(rootDir, name).apply { mkdirs() }

    companion object {
        @JvmStatic
        fun <T> safeList(array: Array<T>?): List<T> = array?.toList() ?: emptyList()
    }
}

class ReportPersistence(@JvmField val fileStore: FileStore) {
    fun reports(): List<File> = listOf(fileStore.reportsDir, fileStore.priorityReportsDir, fileStore.nativeReportsDir)
        .flatMap { FileStore.safeList(it.listFiles()) }

    companion object {
        @JvmStatic
        fun deleteFiles(files: List<File>) {
            files.forEach { it.delete() }
        }
    }
}
