/*
 * TaskSource completes a CompletableTask once, with a result or an exception, and the task then
 * calls every waiting listener. chainTask runs a step after success and mirrors the task that step
 * returns; whenAll waits for a whole group.
 */
package tasks

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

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

    /**
     * Throws IllegalStateException wrapping the task's exception; before completion it returns
     * null.
     */
    override fun getResult(): Any? = synchronized(this) {
        exception?.let { throw IllegalStateException("The task failed", it) }
        result
    }

    internal fun finish(value: Any?, error: Exception?): Boolean {
        // Listeners are copied and cleared under the lock but called after it, so a listener may
        // add listeners or query this task without deadlock; a second finish returns false and
        // changes nothing.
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
        // Checking and registering under one lock means a listener added while another thread
        // finishes runs exactly once, either there or here.
        val done = synchronized(this) { complete.also { if (!it) listeners.add(listener) } }
        if (done) listener.removeTask(this)
        return this
    }

    fun chainTask(executor: Executor, step: SuccessStep): CompletableTask {
        val next = TaskSource()
        addListener {
            val error = exception
            // A failure skips the step and passes the same exception on.
            if (error != null) {
                next.trySetException(error)
            } else {
                executor.execute {
                    try {
                        // The task the step returns decides next's outcome; a step that throws
                        // fails next instead.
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

object Tasks {
    @JvmStatic
    fun forResult(value: Any?): CompletableTask = TaskSource().also { it.trySetResult(value) }.task

    @JvmStatic
    fun forException(exception: Exception): CompletableTask = TaskSource().also { it.trySetException(exception) }.task

    /** Completes once every task has; fails with the first failure among them. */
    @JvmStatic
    fun whenAll(tasks: Collection<CompletableTask>): CompletableTask {
        if (tasks.isEmpty()) return forResult(null)
        val all = TaskSource()
        val remaining = AtomicInteger(tasks.size)
        for (task in tasks) {
            task.addListener {
                if (remaining.decrementAndGet() == 0) {
                    // The failure chosen is the first in the collection's iteration order, not the
                    // first to happen.
                    val failure = tasks.firstNotNullOfOrNull { it.exception }
                    if (failure != null) all.trySetException(failure) else all.trySetResult(null)
                }
            }
        }
        return all.task
    }
}
