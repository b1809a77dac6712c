/*
 * Holds the result of a code check: success flag, token, user, error.
 */
package com.fenvavia.ai.data.remote

data class VerifyCodeResponse(
    val success: Boolean,
    val token: String?,
    val user: UserDto?,
    val error: String?
)
