/*
 * User record with id, email, both pro flags and an optional pro end date.
 */
package com.fenvavia.ai.data.remote

data class UserDto(
    val id: Int,
    val email: String,
    val isPro: Boolean,
    val isProPlus: Boolean,
    val proEndedAt: String?
)
