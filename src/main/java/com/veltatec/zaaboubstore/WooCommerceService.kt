/*
 * Retrofit call that lists store product categories; the key and secret go as query parameters,
 * and per_page defaults to 100.
 */
package com.veltatec.zaaboubstore

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface WooCommerceService {
    @GET("products/categories")
    fun getCategories(
        @Query("consumer_key") consumerKey: String,
        @Query("consumer_secret") consumerSecret: String,
        @Query("per_page") perPage: Int = 100
    ): Call<List<CategoryResponse>>
}
