package com.quavaren.registration;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.PlayLimitPrompt;

/**
 * The app's registration with a configured account service.
 */
public class RegistrationClient {

    public static final String PROMPT_TYPE_AUDIO_PLAY = "audio_play";

    /**
     * Counts an audio play; past the limit, the prompt to show instead. Null while plays are allowed.
     */
    public PlayLimitPrompt checkAndIncrementPlay(boolean increment) {
        return null;
    }

    public void sendUserTo(String promptType, FragmentActivity activity) {
    }

    public String processWebLink(String link) {
        return link;
    }
}
