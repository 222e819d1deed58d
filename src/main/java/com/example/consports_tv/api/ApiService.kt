package com.example.consports_tv.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * RetrofitClient sends generate-tv-code, check-tv-link and check-update without Authorization,
 * while channels gets the bearer token. Non-2xx replies arrive as Response objects instead of
 * exceptions.
 */
interface ApiService {

    // POST /app.php?action=generate-tv-code
    @POST("app.php?action=generate-tv-code")
    suspend fun generateTvCode(): Response<TvCodeResponse>

    // POST /app.php?action=check-tv-link → { linked: bool, token?: string, expired?: bool }
    @POST("app.php?action=check-tv-link")
    suspend fun checkTvLink(@Body body: CheckTvLinkRequest): Response<CheckTvLinkResponse>

    // POST /app.php?action=channels → { groups: [{id, name, slug, logo_url, channels: [{id, name, stream_url, logo_url}]}] }
    @POST("app.php?action=channels")
    suspend fun getMyChannels(): Response<ChannelsResponse>

    // POST /app.php?action=check-update
    @POST("app.php?action=check-update")
    suspend fun checkUpdate(@Body body: UpdateCheckRequest): Response<UpdateResponse>
}
