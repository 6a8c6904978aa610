/*
 * Carries Long values that Gson reads from the slsIgnore JSON key.
 */
package com.belnonex.purchase

import com.google.gson.annotations.SerializedName

data class WebsiteData(
    @SerializedName("slsIgnore")
    val slsIgnore: List<Long>
)
