/*
 * Holds a token reply that Gson parses, mapping its snake_case JSON keys onto Kotlin properties.
 */
package com.zalvetix.mobile.auth

import com.google.gson.annotations.SerializedName

data class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("token_type")
    val tokenType: String,

    @SerializedName("expires_in")
    val expiresIn: Int
)
