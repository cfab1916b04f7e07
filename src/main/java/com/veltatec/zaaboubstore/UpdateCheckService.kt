/*
 * Declares a Retrofit GET of app-version.json, parsed into UpdateResponse.
 */
package com.veltatec.zaaboubstore

import retrofit2.Call
import retrofit2.http.GET

interface UpdateCheckService {
    @GET("app-version.json")
    fun checkVersion(): Call<UpdateResponse>
}
