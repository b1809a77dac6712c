/*
 * Reply to a code-sending call, a success flag with an optional message or error.
 */
package com.fenvavia.ai.data.remote

data class SendCodeResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)
