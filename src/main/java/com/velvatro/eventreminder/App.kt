/*
 * Lazily builds the process-wide database, and an event repository over its DAO, on first access;
 * the Application instance holds both.
 */
package com.velvatro.eventreminder

import android.app.Application
import com.velvatro.eventreminder.data.AppDatabase
import com.velvatro.eventreminder.data.EventRepository

/** 应用入口：持有数据库与仓库，供各界面共用。 */
class App : Application() {
    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }
    val repository: EventRepository by lazy { EventRepository(database.eventDao()) }
}
