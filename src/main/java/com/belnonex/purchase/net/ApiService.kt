/*
 * Retrofit interface for the app's server calls. getVersionInfo posts a body to app/version and
 * emits the parsed VersionInfo. downloadApk and getUrl fetch a URL the caller supplies and return
 * the raw body; downloadApk streams it instead of reading it whole into memory.
 */
package com.belnonex.purchase.net

import com.belnonex.purchase.VersionInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @POST("app/version")
    fun getVersionInfo(@Body body: RequestBody): Observable<VersionInfo>

    @Streaming
    @GET
    fun downloadApk(@Url url: String): Call<ResponseBody>

    @GET
    fun getUrl(@Url url: String): Call<ResponseBody>
}
