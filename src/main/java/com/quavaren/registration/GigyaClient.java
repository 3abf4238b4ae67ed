package com.quavaren.registration;

import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.quavaren.volley.VolleyProvider;

import org.json.JSONObject;

/**
 * The account service's client: signs in with e-mail and password, resets a password and finishes
 * a social registration. Its response listeners are the top-level classes GigyaClient$2, $3, $4 and
 * $6, so this class declares no anonymous class (javac would give it the same names).
 */
public class GigyaClient {

    /**
     * Handles an answer of the account service: an errorCode of 0 completes, any other is an error.
     */
    public static abstract class GigyaResponseListener {

        /**
         * @param flags unused; every listener passes 0
         */
        public GigyaResponseListener(int flags) {
        }

        public abstract void onLoadComplete(JSONObject response);

        public abstract void onLoadError(int code, String message, JSONObject response);
    }

    public final RegistrationClient _registrationClient;
    public final String _url;
    public final String _apiKey;
    public FragmentActivity activity;
    public ProgressDialogFragment _loading;
    /** The login type of the social sign-in being finished. */
    public int _socialType;

    public GigyaClient(RegistrationClient registrationClient, String url, String apiKey) {
        _registrationClient = registrationClient;
        _url = url;
        _apiKey = apiKey;
    }

    /**
     * Signs in with an e-mail address and password.
     */
    public void login(FragmentActivity fragmentActivity, String email, String password) {
        activity = fragmentActivity;
        showLoading();
        call(createBuilder("accounts.login").appendQueryParameter("loginID", email)
                .appendQueryParameter("password", password).build(), new GigyaClient$2(this, email, password));
    }

    /**
     * Asks the service to send a password reset e-mail.
     */
    public void resetPassword(FragmentActivity fragmentActivity, String email) {
        activity = fragmentActivity;
        showLoading();
        call(createBuilder("accounts.resetPassword").appendQueryParameter("loginID", email).build(), new GigyaClient$6(this));
    }

    /**
     * Finishes the registration that a social sign-in's result (its regToken) began.
     */
    public void finalizeRegistration(FragmentActivity fragmentActivity, int socialType, String regToken) {
        activity = fragmentActivity;
        _socialType = socialType;
        showLoading();
        call(createBuilder("accounts.finalizeRegistration").appendQueryParameter("regToken", regToken).build(), new GigyaClient$4(this, regToken));
    }

    void showLoading() {
        _loading = new ProgressDialogFragment();
        _loading.show(activity.getSupportFragmentManager(), "gigya loading");
    }

    /**
     * The account service's URL for a method, with the app's API key.
     */
    public Uri.Builder createBuilder(String method) {
        return Uri.parse(_url).buildUpon().appendPath(method).appendQueryParameter("apiKey", _apiKey);
    }

    /**
     * Sends the request on the app's Volley queue; a failed request is an error without a message.
     */
    public void call(Uri request, GigyaResponseListener listener) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, request.toString(), null, response -> {
            int errorCode = response.optInt("errorCode");
            if (errorCode == 0) {
                listener.onLoadComplete(response);
            } else {
                listener.onLoadError(errorCode, response.optString("errorMessage", null), response);
            }
        }, error -> listener.onLoadError(-1, null, null));
        jsonRequest.setShouldCache(false);
        ((VolleyProvider)activity).getRequestQueue().add(jsonRequest);
    }

    /**
     * The account is signed in: it is kept, and the sign-in closes.
     */
    static void _access$300(GigyaClient client, String uid, String name, String password, int type) {
        client._registrationClient.signIn(uid, name, password, type);
        DialogFragment signIn = (DialogFragment)client.activity.getSupportFragmentManager().findFragmentByTag(SignInDialogFragment.TAG);
        if (signIn != null) {
            signIn.dismissAllowingStateLoss();
        }
    }
}
