/*
 * Holds an app type's previous and current version strings plus a download URL.
 */
package com.belnonex.purchase

data class Result(
    val appType: String,
    val beforeVersion: String,
    val currentVersion: String,
    val downloadUrl: String
)
