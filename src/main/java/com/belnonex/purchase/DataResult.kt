/*
 * Gson model for a response envelope whose payload is a ConfigData. The version property is read
 * from the JSON key "verson", and the success flag and code sit alongside it.
 */
package com.belnonex.purchase

import com.google.gson.annotations.SerializedName

class DataResult(@SerializedName("verson") val version: String,
                 @SerializedName("data") val data: ConfigData,
                 @SerializedName("message") val message: String,
                 @SerializedName("success") val success: Boolean,
                 @SerializedName("code") val code: String)
