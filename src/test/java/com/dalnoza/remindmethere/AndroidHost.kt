package com.dalnoza.remindmethere

import android.content.ComponentName
import android.content.Intent
import android.arch.lifecycle.ViewModelProvider
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import com.dalnoza.remindmethere.db.AppDatabase
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.db.entity.AlarmStatus
import com.dalnoza.remindmethere.db.entity.WarningMode
import com.dalnoza.remindmethere.service.LocationUpdatesService
import com.dalnoza.remindmethere.ui.alarmlist.AlarmListActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Android's part, which Robolectric leaves to the host: WorkManager's provider, the service that the
 * list screen binds, and the launch of the launcher activity. Also what the tests share.
 */
object AndroidHost {
    const val DAY = 86400000L

    fun start(): ActivityController<AlarmListActivity> {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        return Robolectric.buildActivity(AlarmListActivity::class.java).setup()
    }

    /** Waits for the writes queued on the disk IO executor. */
    fun drainDiskIO() {
        val done = CountDownLatch(1)
        AppExecutors.getInstance().getDiskIO().execute { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
    }

    /** Runs the main looper until the condition holds, as Room's LiveData answers from its own threads. */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** These singletons would outlive the test, holding its application. */
    fun reset() {
        drainDiskIO()
        AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).close()
        WorkManagerImpl.setDelegate(null)
        clear(AppDatabase::class.java, "sInstance")
        clear(WorkManagerImpl::class.java, "sDefaultInstance")
        clear(LocalBroadcastManager::class.java, "mInstance")
        clear(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance")
    }

    private fun clear(owner: Class<*>, field: String) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    fun alarm(uid: Int, end: Long = System.currentTimeMillis() + DAY, lat: Double = -23.55, range: Int = 100) =
            Alarm(uid, "Casa", "Padaria do bairro", "Rua A, 1", lat, -46.63, range, end, "Comprar pão",
                    WarningMode.NOTIFICAR, AlarmStatus.ATIVO)
}
