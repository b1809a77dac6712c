package com.fenvavia.ai.core.util

/**
 * searchUrlPattern is a prefix; getStoreUrl appends the encoded part number directly.
 */
data class AutoPartsStore(
    val id: String,
    val name: String,
    val logoText: String, // Placeholder emoji or text instead of image
    val badgeColor: Long,
    val countryCode: String,
    val searchUrlPattern: String
)
