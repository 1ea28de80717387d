/*
 * Declares a Room database of EventEntity rows at schema version 1 and hands out one instance per
 * process: the @Volatile field plus a second null check under the lock stop two threads from
 * building two instances.
 */
package com.velvatro.eventreminder.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** 进程内单例：界面与广播接收器共用同一个数据库实例。 */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "event_reminder.db")
                .build().also { instance = it }
        }
    }
}
