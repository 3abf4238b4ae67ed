package com.quavaren.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;

/**
 * The app's registration with a configured account service: counts audio plays against the
 * configured limit until the user signs in, and keeps the signed-in account.
 */
public class RegistrationClient {

    public static final String PROMPT_TYPE_AUDIO_PLAY = "audio_play";

    public final Context _context;
    public final SharedPreferences _preferences;
    public final int _playLimit;
    public final GigyaClient _gigyaClient;

    /**
     * @param settings the configuration's "registration": the service's "url", "apiKey" and "playLimit"
     */
    public RegistrationClient(Context context, JSONObject settings) {
        _context = context;
        _preferences = context.getSharedPreferences("registration", Context.MODE_PRIVATE);
        _playLimit = settings.optInt("playLimit");
        _gigyaClient = new GigyaClient(this, settings.optString("url"), settings.optString("apiKey"));
    }

    public boolean isSignedIn() {
        return _preferences.contains("uid");
    }

    /**
     * Counts an audio play; past the limit, the prompt to show instead. Null while plays are allowed.
     */
    public PlayLimitPrompt checkAndIncrementPlay(boolean increment) {
        if (isSignedIn()) {
            return null;
        }
        int plays = _preferences.getInt("plays", 0);
        if (plays >= _playLimit) {
            return new PlayLimitPrompt(_context.getString(R.string.play_limit_message),
                    _context.getString(R.string.play_limit_sign_up), _context.getString(R.string.play_limit_skip), false);
        }
        if (increment) {
            _preferences.edit().putInt("plays", plays + 1).apply();
        }
        return null;
    }

    /**
     * Shows the sign-in.
     */
    public void sendUserTo(String promptType, FragmentActivity activity) {
        new SignInDialogFragment().show(activity.getSupportFragmentManager(), SignInDialogFragment.TAG);
    }

    /**
     * The link as the signed-in user opens it: with the account's UID.
     */
    public String processWebLink(String link) {
        if (!isSignedIn()) {
            return link;
        }
        return Uri.parse(link).buildUpon().appendQueryParameter("uid", _preferences.getString("uid", null)).build().toString();
    }

    /**
     * Keeps the signed-in account's UID and starts the play count again.
     */
    public void signIn(String uid, String name, String password, int loginType) {
        _preferences.edit().putString("uid", uid).putInt("plays", 0).apply();
    }
}
