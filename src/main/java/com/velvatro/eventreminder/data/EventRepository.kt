/*
 * Gives callers one object for event storage: allEvents is a Flow obtained once from observeAll
 * when the repository is built, and each other member passes a single suspend call straight to the
 * DAO.
 */
package com.velvatro.eventreminder.data

import kotlinx.coroutines.flow.Flow

class EventRepository(private val dao: EventDao) {

    val allEvents: Flow<List<EventEntity>> = dao.observeAll()

    suspend fun getEnabled(): List<EventEntity> = dao.getEnabled()

    suspend fun getAll(): List<EventEntity> = dao.getAll()

    suspend fun getById(id: Long): EventEntity? = dao.getById(id)

    suspend fun insert(event: EventEntity): Long = dao.insert(event)

    suspend fun update(event: EventEntity) {
        dao.update(event)
    }

    suspend fun delete(event: EventEntity) {
        dao.delete(event)
    }
}
