package com.quavaren.wallaby.data

import com.quavaren.registration.RegistrationClient

/**
 * Message and button labels, plus whether playback is allowed.
 */
data class PlayLimitPrompt(
    val message: String,
    val signUpButton: String,
    val skipButton: String,
    val isPlayAllowed: Boolean
) {
    /** The client the prompt was answered through. */
    var playLimitClient: RegistrationClient? = null
}
