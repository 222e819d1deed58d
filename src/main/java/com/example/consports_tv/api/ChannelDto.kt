/*
 * Gson-mapped channel entry; snake_case names match the JSON keys.
 */
package com.example.consports_tv.api

data class ChannelDto(
    val id: Int,
    val name: String,
    val stream_url: String,
    val logo_url: String?
)
