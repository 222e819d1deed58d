/*
 * Link poll result; token and expired may be absent, giving null.
 */
package com.example.consports_tv.api

data class CheckTvLinkResponse(
    val linked: Boolean,
    val token: String?,
    val expired: Boolean?
)
