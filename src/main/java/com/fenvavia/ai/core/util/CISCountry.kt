/*
 * Holds a selectable country's code, display name and flag emoji.
 */
package com.fenvavia.ai.core.util

data class CISCountry(
    val code: String,
    val name: String,
    val flag: String
)
