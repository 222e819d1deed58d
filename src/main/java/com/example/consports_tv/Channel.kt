/*
 * One channel as carried by cards and click handling.
 */
package com.example.consports_tv

data class Channel(
    val id: Int,
    val name: String,
    val streamUrl: String,
    val logoUrl: String?,
)
