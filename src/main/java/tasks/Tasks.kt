package tasks

import java.util.concurrent.Executor

interface PendingTask {
    fun isSuccessful(): Boolean

    fun getResult(): Any?
}

fun interface CompletionListener {
    fun removeTask(task: PendingTask)
}

interface TaskContinuation {
    fun then(task: PendingTask): Any
}

fun interface SuccessStep {
    fun execute(obj: Any?): CompletableTask
}

class CompletableTask : PendingTask {
    private var complete = false
    private var result: Any? = null
    private val listeners = ArrayList<CompletionListener>()

    var exception: Exception? = null
        private set

    val isComplete: Boolean
        get() = synchronized(this) { complete }

    override fun isSuccessful(): Boolean = synchronized(this) { complete && exception == null }

    override fun getResult(): Any? = synchronized(this) {
        exception?.let { throw IllegalStateException("The task failed", it) }
        result
    }

    internal fun finish(value: Any?, error: Exception?): Boolean {
        val waiting = synchronized(this) {
            if (complete) return false
            complete = true
            result = value
            exception = error
            ArrayList(listeners).also { listeners.clear() }
        }
        waiting.forEach { it.removeTask(this) }
        return true
    }

    /** Calls the listener once this task completes, at once when it already has. */
    fun addListener(listener: CompletionListener): CompletableTask {
        val done = synchronized(this) { complete.also { if (!it) listeners.add(listener) } }
        if (done) listener.removeTask(this)
        return this
    }

    fun chainTask(executor: Executor, step: SuccessStep): CompletableTask {
        val next = TaskSource()
        addListener {
            val error = exception
            if (error != null) {
                next.trySetException(error)
            } else {
                executor.execute {
                    try {
                        step.execute(result).addListener { next.task.finish((it as CompletableTask).result, it.exception) }
                    } catch (e: Exception) {
                        next.trySetException(e)
                    }
                }
            }
        }
        return next.task
    }
}

class TaskSource {
    @JvmField
    val task = CompletableTask()

    fun trySetResult(value: Any?): Boolean = task.finish(value, null)

    fun trySetException(e: Exception): Boolean = task.finish(null, e)
}
