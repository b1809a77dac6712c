/*
 * Pairs an email and code with a device id, where the device type defaults to "android".
 */
package com.fenvavia.ai.data.remote

data class VerifyCodeRequest(
    val email: String,
    val code: String,
    val deviceId: String,
    val deviceType: String = "android"
)
