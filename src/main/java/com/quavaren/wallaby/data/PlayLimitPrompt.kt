package com.quavaren.wallaby.data

/**
 * Message and button labels, plus whether playback is allowed.
 */
data class PlayLimitPrompt(
    val message: String,
    val signUpButton: String,
    val skipButton: String,
    val isPlayAllowed: Boolean
)
