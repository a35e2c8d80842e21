package com.dalnoza.remindmethere.workmanager

import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import com.dalnoza.remindmethere.AppExecutors
import com.dalnoza.remindmethere.Utils
import com.dalnoza.remindmethere.repository.Repository
import java.util.concurrent.TimeUnit

class RemoveExpiredAlertsWorker : Worker() {

    override fun doWork(): WorkerResult {
        Repository.repository.fetchAllAlarmsFromDbSync(applicationContext).forEach {
            // An alarm is deleted only when isAlarmNotExpired reports false for its endTimestamp.
            if (!Utils.isAlarmNotExpired(it.endTimestamp)) {
                Repository.repository.deleteAlarmFromDbSync(applicationContext, it)
            }
        }
        return WorkerResult.SUCCESS
    }

    companion object {
        private const val TAG = "removeExpiredAlerts"

        /**
         * Enqueues the daily cleanup unless it is enqueued already. WorkManager's synchronous calls
         * may not run on the main thread, so this runs on the disk IO executor.
         */
        fun schedule() = AppExecutors.getInstance().getDiskIO().execute {
            val workManager = WorkManager.getInstance()
            if (workManager.synchronous().getStatusesByTagSync(TAG).isEmpty()) {
                workManager.enqueue(PeriodicWorkRequest.Builder(RemoveExpiredAlertsWorker::class.java, 1, TimeUnit.DAYS)
                        .addTag(TAG).build())
            }
        }
    }
}
