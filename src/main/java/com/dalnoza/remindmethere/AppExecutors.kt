package com.dalnoza.remindmethere

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Shared executors. Disk IO runs on one background thread, so writes run one after another in the
 * order they were queued.
 */
class AppExecutors private constructor(private val diskIO: Executor) {

    fun getDiskIO(): Executor = diskIO

    companion object {
        private val sInstance = AppExecutors(Executors.newSingleThreadExecutor())

        fun getInstance(): AppExecutors = sInstance
    }
}
