/*
 * Top-level channels response: the list of channel groups.
 */
package com.example.consports_tv.api

data class ChannelsResponse(
    val groups: List<GroupWithChannelsDto>
)
