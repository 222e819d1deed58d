package com.example.consports_tv.api

/**
 * Body of check-tv-link: the code that LoginActivity shows.
 */
data class CheckTvLinkRequest(
    val code: String
)
