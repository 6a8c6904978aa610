package com.belnonex.purchase.utils

import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody

object ToolUtils {
    /**
     * Counts down from time to 0, one value a second, the first at once; values arrive on the
     * main thread.
     */
    fun countdown(time: Int): Observable<Int> {
        return Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(time + 1L)
            .map { time - it.toInt() }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /** The map as a JSON request body. */
    fun createRequestBody(params: Map<String, String>): RequestBody {
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), Gson().toJson(params))
    }
}
