/*
 * Builds the Retrofit StreamApi client lazily on first access to service, using Gson to convert
 * responses.
 */
package com.tordara.tv.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Api {
    val service: StreamApi by lazy {
        Retrofit.Builder()
            .baseUrl(endpoint("https://tordara.example/api/stream/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(StreamApi::class.java)
    }
}
