/*
 * Each request method stores the calling activity, shows a progress dialog and sends a GET to one
 * account-service method through call. call routes the JSON answer to a listener by its errorCode.
 * The listeners dismiss that dialog. On success they sign the account in through
 * RegistrationClient and close the sign-in dialog; otherwise they show an alert. The fields
 * activity, _loading and _socialType are shared and overwritten by every request, so a second
 * request made before the first answers changes what the first one's listener uses. A
 * finalizeRegistration answer with code 206001 starts a second request to accounts.getAccountInfo.
 */
package com.quavaren.registration;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.quavaren.volley.VolleyProvider;
import com.sagacom.themountain1059.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account service's client: signs in with e-mail and password, resets a password and finishes
 * a social registration.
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
    /**
     * Set by each request method before anything else runs. call casts it to VolleyProvider, so
     * the activity passed in must implement that interface.
     */
    public FragmentActivity activity;
    /**
     * Replaced by showLoading on every request. Listeners dismiss whichever dialog is current when
     * the answer arrives.
     */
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
        // Set first, because showLoading and call both read activity.
        activity = fragmentActivity;
        showLoading();
        // The listener keeps the e-mail and password because completeSignIn passes them on as the
        // account's name and password.
        call(createBuilder("accounts.login").appendQueryParameter("loginID", email)
                .appendQueryParameter("password", password).build(), new LoginListener(this, email, password));
    }

    /**
     * Asks the service to send a password reset e-mail.
     */
    public void resetPassword(FragmentActivity fragmentActivity, String email) {
        activity = fragmentActivity;
        showLoading();
        call(createBuilder("accounts.resetPassword").appendQueryParameter("loginID", email).build(), new ResetPasswordListener(this));
    }

    /**
     * Finishes the registration that a social sign-in's result (its regToken) began.
     */
    public void finalizeRegistration(FragmentActivity fragmentActivity, int socialType, String regToken) {
        activity = fragmentActivity;
        // Kept for the listeners, which pass it as the login type when the finalized account is
        // signed in.
        _socialType = socialType;
        showLoading();
        call(createBuilder("accounts.finalizeRegistration").appendQueryParameter("regToken", regToken).build(), new FinalizeRegistrationListener(this, regToken));
    }

    void showLoading() {
        _loading = new ProgressDialogFragment();
        _loading.show(activity.getSupportFragmentManager(), "gigya loading");
    }

    /**
     * The account service's URL for a method, with the app's API key.
     */
    public Uri.Builder createBuilder(String method) {
        // Adds the method as a path segment after the configured URL and apiKey as the first query
        // parameter. Callers append their own parameters after it.
        return Uri.parse(_url).buildUpon().appendPath(method).appendQueryParameter("apiKey", _apiKey);
    }

    /**
     * Sends the request on the app's Volley queue; a failed request is an error without a message.
     */
    public void call(Uri request, GigyaResponseListener listener) {
        // A GET with no request body. The whole answer is the JSON object handed to the success
        // lambda.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, request.toString(), null, response -> {
            // optInt gives 0 when errorCode is absent, so an answer without it counts as success.
            int errorCode = response.optInt("errorCode");
            if (errorCode == 0) {
                listener.onLoadComplete(response);
            } else {
                // The message is null when the answer has no errorMessage, and each listener then
                // falls back to its own string resource.
                listener.onLoadError(errorCode, response.optString("errorMessage", null), response);
            }
        }, error -> listener.onLoadError(-1, null, null));
        // The answer is not stored in Volley's cache.
        jsonRequest.setShouldCache(false);
        ((VolleyProvider)activity).getRequestQueue().add(jsonRequest);
    }

    /**
     * The account is signed in: it is kept, and the sign-in closes.
     */
    static void completeSignIn(GigyaClient client, String uid, String name, String password, int type) {
        client._registrationClient.signIn(uid, name, password, type);
        // Finds the dialog by the tag that RegistrationClient.sendUserTo shows it with. The lookup
        // is null-checked because the sign-in may start without that dialog on screen.
        DialogFragment signIn = (DialogFragment)client.activity.getSupportFragmentManager().findFragmentByTag(SignInDialogFragment.TAG);
        if (signIn != null) {
            signIn.dismissAllowingStateLoss();
        }
    }

    /**
     * Handles the response to an email and password login.
     */
    static class LoginListener extends GigyaResponseListener {
        public final GigyaClient client;
        public final String email;
        public final String password;

        public LoginListener(GigyaClient gigyaClient, String email, String password) {
            super(0);
            this.client = gigyaClient;
            this.email = email;
            this.password = password;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            this.client._loading.dismissAllowingStateLoss();
            try {
                // Login type 0 marks an e-mail sign-in, and the e-mail doubles as the account's
                // name.
                completeSignIn(this.client, response.getString("UID"), this.email, this.password, 0);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException parsing response for accounts.login: " + e.getMessage());
                // Code -3 is used for an answer without a UID; with no message, the alert shows
                // triton_invalid_login.
                onLoadError(-3, null, null);
            }
        }

        @Override
        public final void onLoadError(int code, String message, JSONObject response) {
            Log.w("GigyaClient", "onLoadError accounts.login " + code + " " + message);
            this.client._loading.dismissAllowingStateLoss();
            // An empty or missing service message falls back to triton_invalid_login.
            AlertDialogFragment.newInstance(null, TextUtils.isEmpty(message) ? this.client.activity.getString(R.string.triton_invalid_login) : message, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Handles the account of a pending social registration, fetched with its regToken.
     */
    static class AccountInfoListener extends GigyaResponseListener {
        public final GigyaClient client;

        public AccountInfoListener(GigyaClient gigyaClient, String regToken) {
            super(0);
            this.client = gigyaClient;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            this.client._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = response.getJSONObject("profile");
                // Signed in as in finalizeRegistration: "firstName lastName", no password, the social type.
                completeSignIn(this.client, response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
                // The response is passed along, but onLoadError only logs the code and message and
                // shows the alert.
                onLoadError(-3, null, response);
            }
        }

        @Override
        public final void onLoadError(int code, String message, JSONObject response) {
            Log.w("GigyaClient", "onLoadError accounts.getAccountInfo " + code + " " + message);
            this.client._loading.dismissAllowingStateLoss();
            AlertDialogFragment.newInstance(null, TextUtils.isEmpty(message) ? this.client.activity.getString(R.string.gigya_account_info_failed) : message, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Handles the response to finalizing a social registration.
     */
    static class FinalizeRegistrationListener extends GigyaResponseListener {
        public final GigyaClient client;
        public final String regToken;

        public FinalizeRegistrationListener(GigyaClient gigyaClient, String regToken) {
            super(0);
            this.client = gigyaClient;
            this.regToken = regToken;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            this.client._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = response.getJSONObject("profile");
                // Builds the name from the profile: firstName "Ana" and lastName "Lee" give "Ana
                // Lee". The stored password is empty.
                completeSignIn(this.client, response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
                // Code -11 matches neither branch in onLoadError, so a malformed answer is only
                // logged and the dialog dismissed, with no alert.
                onLoadError(-11, null, response);
            }
        }

        @Override
        public final void onLoadError(int code, String message, JSONObject response) {
            Log.w("GigyaClient", "onLoadError during finalize social registration: " + code + " " + message);
            this.client._loading.dismissAllowingStateLoss();
            // For 206001 a follow-up request fetches the account with a regToken. It uses the one
            // in this answer when the answer has one, else the token first sent. If the response
            // is null (for example a failed request, code -1), the original token is used.
            if (code == 206001) {
                String token = (response == null || !response.has("regToken")) ? this.regToken : response.optString("regToken");
                // Shows the same dialog again for the follow-up request unless it is still
                // attached.
                if (!this.client._loading.isAdded()) {
                    this.client._loading.show(this.client.activity.getSupportFragmentManager(), "gigya loading");
                }
                // AccountInfoListener signs in with _socialType, which finalizeRegistration set
                // and which is still in place here.
                this.client.call(this.client.createBuilder("accounts.getAccountInfo").appendQueryParameter("regToken", token).build(), new AccountInfoListener(this.client, token));
            } else if (code == 206002) {
                if (this.client._loading.isAdded()) {
                    this.client._loading.dismissAllowingStateLoss();
                }
                // For 206002 only the gigya_pending_verification alert is shown. Any other code
                // just dismisses the dialog, so the user sees nothing.
                AlertDialogFragment.newInstance(0, R.string.gigya_pending_verification, false).show(this.client.activity.getSupportFragmentManager(), "alert");
            }
        }
    }

    /**
     * Handles the answer to a password reset: success shows the sent alert, and failure shows the
     * not-sent alert with the service's message.
     */
    static class ResetPasswordListener extends GigyaResponseListener {
        public final GigyaClient client;

        public ResetPasswordListener(GigyaClient gigyaClient) {
            super(0);
            this.client = gigyaClient;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            this.client._loading.dismissAllowingStateLoss();
            AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }

        @Override
        public final void onLoadError(int code, String message, JSONObject response) {
            this.client._loading.dismissAllowingStateLoss();
            Log.w("GigyaClient", "onLoadError accounts.resetPassword " + code + " " + message);
            if (TextUtils.isEmpty(message)) {
                // Without a service message, as for a failed request (code -1), the body falls
                // back to triton_recover_failed.
                message = this.client.activity.getString(R.string.triton_recover_failed);
            }
            AlertDialogFragment.newInstance(this.client.activity.getString(R.string.triton_recover_not_sent), message, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }
    }
}
