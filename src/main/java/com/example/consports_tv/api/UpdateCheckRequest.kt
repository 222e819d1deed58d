/*
 * Carries an integer version code, with platform defaulting to "tv".
 */
package com.example.consports_tv.api

data class UpdateCheckRequest(
    val version_code: Int,
    val platform: String = "tv"
)
