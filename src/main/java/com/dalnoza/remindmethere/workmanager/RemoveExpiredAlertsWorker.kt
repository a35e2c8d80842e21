package com.dalnoza.remindmethere.workmanager

import androidx.work.Worker
import com.dalnoza.remindmethere.Utils
import com.dalnoza.remindmethere.repository.Repository

class RemoveExpiredAlertsWorker : Worker() {

    override fun doWork(): Result {
        Repository.repository.fetchAllAlarmsFromDbSync(applicationContext).forEach {
            // An alarm is deleted only when isAlarmNotExpired reports false for its endTimestamp.
            if (!Utils.isAlarmNotExpired(it.endTimestamp)) {
                Repository.repository.deleteAlarmFromDbSync(applicationContext, it)
            }
        }
        return Result.SUCCESS
    }
}
