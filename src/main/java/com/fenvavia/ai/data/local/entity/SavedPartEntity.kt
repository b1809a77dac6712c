/*
 * Room row for a saved part; an id of 0 lets Room assign the key on insert, optional text fields
 * default to empty strings, and only photoUri may be null.
 */
package com.fenvavia.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "saved_parts")
data class SavedPartEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val partNumber: String,
    val name: String,
    val oemCode: String = "",
    val brand: String = "",
    val carCompatibility: String = "",
    val notes: String = "",
    val photoUri: String? = null,
    val estimatedPrice: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
