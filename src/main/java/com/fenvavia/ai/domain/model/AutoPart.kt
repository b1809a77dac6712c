package com.fenvavia.ai.domain.model

/**
 * Only partNumber and name are required; createdAt is stamped at construction.
 */
data class AutoPart(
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
