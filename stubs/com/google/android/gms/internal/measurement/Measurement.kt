// Stands for the Play-services task helpers and two measurement data types that no registry here serves.
package com.google.android.gms.internal.measurement

import tasks.CompletableTask
import tasks.TaskSource
import java.util.concurrent.atomic.AtomicInteger

object H1_2 {
    @JvmStatic
    fun t(value: Any?): CompletableTask = TaskSource().also { it.trySetResult(value) }.task

    @JvmStatic
    fun s(exception: Exception): CompletableTask = TaskSource().also { it.trySetException(exception) }.task

    /** Completes once every task has; fails with the first failure among them. */
    @JvmStatic
    fun P(tasks: Collection<CompletableTask>): CompletableTask {
        if (tasks.isEmpty()) return t(null)
        val all = TaskSource()
        val remaining = AtomicInteger(tasks.size)
        for (task in tasks) {
            task.addListener {
                if (remaining.decrementAndGet() == 0) {
                    val failure = tasks.firstNotNullOfOrNull { it.exception }
                    if (failure != null) all.trySetException(failure) else all.trySetResult(null)
                }
            }
        }
        return all.task
    }
}

class c2_2

class M_2
