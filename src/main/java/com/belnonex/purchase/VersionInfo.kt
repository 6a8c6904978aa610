/*
 * Wraps a Result with a code, description, success flag and time.
 */
package com.belnonex.purchase

data class VersionInfo(
    val code: String,
    val desc: String,
    val result: Result,
    val success: Boolean,
    val time: Long
)
