/*
 * Gson model that nests a WebsiteData under "website" and an AppData under "APP".
 */
package com.belnonex.purchase

import com.google.gson.annotations.SerializedName

data class ConfigData(@SerializedName("website") val website: WebsiteData,
                  @SerializedName("APP") val app: AppData)
