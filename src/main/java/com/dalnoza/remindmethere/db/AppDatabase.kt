/*
 * Gives one process-wide Room database, built on the first request and reused after that. alarmDao
 * is the only way into the alarm table.
 */
package com.dalnoza.remindmethere.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import com.dalnoza.remindmethere.db.converter.Converters
import com.dalnoza.remindmethere.db.dao.AlarmDao
import com.dalnoza.remindmethere.db.entity.Alarm

@Database(entities = arrayOf(Alarm::class), version = 1)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun alarmDao(): AlarmDao

    companion object {
        private var sInstance: AppDatabase? = null

        fun getAppDatabase(context: Context): AppDatabase {
            // Locking on the companion keeps two threads from both building an instance.
            synchronized(this) {
                if (sInstance == null) {
                    // The application context keeps the database from holding an Activity.
                    // Main-thread queries let the Sync DAO methods run from UI code.
                    sInstance = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, "db")
                            .allowMainThreadQueries()
                            .build()
                    }
                return sInstance!!
            }
        }
    }
}
