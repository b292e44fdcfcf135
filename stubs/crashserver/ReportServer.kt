// Stand-in for the crash-report server: keeps each report it accepts, in memory.
package crashserver

class ReportServer {
    val received = LinkedHashMap<String, ByteArray>()

    /** Accepts a named report with a body; refuses an empty one. */
    @Synchronized
    fun send(name: String, body: ByteArray): Boolean {
        if (body.isEmpty()) return false
        received[name] = body
        return true
    }
}
