/*
 * Describes an available update; only release_notes may be null.
 */
package com.example.consports_tv.api

data class UpdateResponse(
    val update_available: Boolean,
    val latest_version_code: Int,
    val latest_version_name: String,
    val download_url: String,
    val release_notes: String?,
    val mandatory: Boolean = true
)
