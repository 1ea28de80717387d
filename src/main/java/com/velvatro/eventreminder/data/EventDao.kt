/*
 * Room queries over the events table: reads for the UI (a Flow that re-emits when the table
 * changes) and reads for sync. Sync picks rows by serverId and by the flags localDirty,
 * syncToServer and pendingDelete. The interface also has bulk deletes and two targeted updates
 * that clear localDirty.
 */
package com.velvatro.eventreminder.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {
    @Query("SELECT * FROM events ORDER BY id")
    fun observeAll(): Flow<List<EventEntity>>

    @Query("SELECT * FROM events ORDER BY id")
    suspend fun getAll(): List<EventEntity>

    @Query("SELECT * FROM events WHERE enabled = 1")
    suspend fun getEnabled(): List<EventEntity>

    @Query("SELECT * FROM events WHERE id = :id")
    suspend fun getById(id: Long): EventEntity?

    @Insert
    suspend fun insert(event: EventEntity): Long

    @Update
    suspend fun update(event: EventEntity)

    @Delete
    suspend fun delete(event: EventEntity)

    @Query("SELECT * FROM events WHERE serverId = :serverId LIMIT 1")
    suspend fun getByServerId(serverId: String): EventEntity?

    /** 关联了服务器的行（serverId 非空）。 */
    @Query("SELECT * FROM events WHERE TRIM(serverId) != ''")
    suspend fun getServerLinked(): List<EventEntity>

    @Query("SELECT * FROM events WHERE localDirty = 1")
    suspend fun getDirty(): List<EventEntity>

    /** 本机新建、勾了同步、尚未上传（且未标记待删除）。 */
    @Query("SELECT * FROM events WHERE TRIM(serverId) = '' AND syncToServer = 1 AND pendingDelete = 0")
    suspend fun getPendingUpload(): List<EventEntity>

    @Query("SELECT * FROM events WHERE pendingDelete = 1")
    suspend fun getPendingDelete(): List<EventEntity>

    @Query("DELETE FROM events WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Links a locally created row to its server id and clears localDirty in one statement, so once
     * the id is non-blank the row leaves both the dirty list and the pending-upload list.
     */
    @Query("UPDATE events SET serverId = :serverId, localDirty = 0 WHERE id = :id")
    suspend fun attachServerId(id: Long, serverId: String)

    /**
     * Clears localDirty and stamps localUpdatedAt with the given time; the other columns keep
     * their values.
     */
    @Query("UPDATE events SET localDirty = 0, localUpdatedAt = :time WHERE id = :id")
    suspend fun markSynced(id: Long, time: Long)
}
