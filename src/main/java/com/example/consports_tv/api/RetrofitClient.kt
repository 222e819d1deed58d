package com.example.consports_tv.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    /**
     * Relative paths like "app.php?..." resolve under /api/ because the base ends with a slash.
     * The system property consports.backend.url points it elsewhere, such as the stand-in backend.
     */
    private val BASE_URL = System.getProperty("consports.backend.url", "https://backend.example/api/")

    /**
     * Held only in memory. While null, protected requests go out without Authorization.
     */
    private var authToken: String? = null

    fun setToken(token: String?) {
        authToken = token
    }

    /**
     * A request is public only if its path contains app.php and its action is one of the three
     * listed. Every other request gets the bearer header.
     */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        // Javne akcije ne trebaju Authorization header
        val isAppPublicAction = original.url.encodedPath.contains("app.php") &&
            original.url.queryParameter("action") in listOf("generate-tv-code", "check-tv-link", "check-update")

        if (isAppPublicAction) {
            chain.proceed(original)
        } else {
            val builder = original.newBuilder()
            authToken?.let { builder.addHeader("Authorization", "Bearer $it") }
            chain.proceed(builder.build())
        }
    }

    /**
     * Connect and read each time out after 30 seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val api: ApiService = retrofit.create(ApiService::class.java)
}
