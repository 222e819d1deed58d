/*
 * Pairs a code with its QR data string; neither may be null.
 */
package com.example.consports_tv.api

data class TvCodeResponse(
    val code: String,
    val qr_data: String
)
