/*
 * Room access to saved parts: a live list with the newest first and id breaking createdAt ties,
 * plus insert and delete by id.
 */
package com.fenvavia.ai.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.fenvavia.ai.data.local.entity.SavedPartEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedPartDao {
    @Query("SELECT * FROM saved_parts ORDER BY createdAt DESC, id DESC")
    fun getAllSavedParts(): Flow<List<SavedPartEntity>>

    @Insert
    fun insertPart(part: SavedPartEntity): Long

    @Query("DELETE FROM saved_parts WHERE id = :id")
    fun deletePart(id: Long)
}
