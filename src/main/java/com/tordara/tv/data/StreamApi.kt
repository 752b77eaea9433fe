/*
 * Declares Retrofit suspend endpoints relative to the base URL: five GETs convert bodies into
 * response classes, while the ad-click and heartbeat POSTs return Response<Unit>, leaving callers
 * only the status.
 */
package com.tordara.tv.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface StreamApi {

    @GET("feed")
    suspend fun feed(): FeedResponse

    @GET("matches")
    suspend fun matches(): LiveMatchesResponse

    /**
     * Retrofit URL-encodes id into the {id} segment.
     */
    @GET("matches/{id}")
    suspend fun match(@Path("id") id: String): LiveMatchResponse

    @GET("channel/{id}/play")
    suspend fun play(@Path("id") id: String): PlayResponse

    @GET("ad/next")
    suspend fun adNext(): AdResponse

    @POST("ad/{id}/click")
    suspend fun adClick(@Path("id") id: String): Response<Unit>

    @POST("heartbeat")
    suspend fun heartbeat(
        @Body body: HeartbeatBody,
    ): Response<Unit>
}
