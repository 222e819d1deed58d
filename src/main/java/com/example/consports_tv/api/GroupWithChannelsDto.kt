/*
 * Channel group from the server, nesting its own channels.
 */
package com.example.consports_tv.api

data class GroupWithChannelsDto(
    val id: Int,
    val name: String,
    val slug: String,
    val logo_url: String?,
    val channels: List<ChannelDto>
)
