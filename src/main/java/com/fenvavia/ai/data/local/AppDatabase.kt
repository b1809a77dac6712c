/*
 * Declares the Room database over the session, message and saved-part tables, and hands out one
 * shared instance that gives access to their DAOs.
 */
package com.fenvavia.ai.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.fenvavia.ai.data.local.dao.ChatDao
import com.fenvavia.ai.data.local.dao.SavedPartDao
import com.fenvavia.ai.data.local.entity.ChatMessageEntity
import com.fenvavia.ai.data.local.entity.ChatSessionEntity
import com.fenvavia.ai.data.local.entity.SavedPartEntity

@Database(
    entities = [ChatSessionEntity::class, ChatMessageEntity::class, SavedPartEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun savedPartDao(): SavedPartDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads from building two databases. The
         * application context is kept, not the caller's context.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "fenvavia.db")
                .build().also { instance = it }
        }
    }
}
