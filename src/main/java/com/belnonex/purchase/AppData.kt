/*
 * Gson model with two string fields read from the keys "show" and "production".
 */
package com.belnonex.purchase

import com.google.gson.annotations.SerializedName

data class AppData(@SerializedName("show") val show: String,
                   @SerializedName("production") val production: String)
