package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.sagacom.themountain1059.R;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Handles the response to finalizing a social registration.
     */
    class GigyaClient$4 extends GigyaClient.GigyaResponseListener {
        public final GigyaClient client;
        public final String regToken;

        public GigyaClient$4(GigyaClient gigyaClient, String regToken) {
            super(0);
            this.client = gigyaClient;
            this.regToken = regToken;
        }

        @Override
        public final void onLoadComplete(JSONObject jsonObject) {
            this.client._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = jsonObject.getJSONObject("profile");
                // The display name is "firstName lastName". The password is empty and the type
                // comes from the client's current social type.
                GigyaClient._access$300(this.client, jsonObject.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
                // The response is passed through, but -11 matches neither branch below, so this
                // only logs and dismisses the loading dialog.
                onLoadError(-11, null, jsonObject);
            }
        }

        @Override
        public final void onLoadError(int i, String str, JSONObject jsonObject) {
            Log.w("GigyaClient", "onLoadError during finalize social registration: " + i + " " + str);
            this.client._loading.dismissAllowingStateLoss();
            FragmentActivity fragmentActivity = this.client.activity;
            ProgressDialogFragment dialogFragment = this.client._loading;
            // Prefer a regToken carried by the error response, else fall back to the one this
            // listener was built with. The account info is then fetched again with it.
            if (i == 206001) {
                String optString = (jsonObject == null || !jsonObject.has("regToken")) ? this.regToken : jsonObject.optString("regToken");
                // The dialog was dismissed just above. It is shown only when not still added, so
                // the same fragment is never added twice.
                if (!dialogFragment.isAdded()) {
                    dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "gigya loading");
                }
                this.client.call(this.client.createBuilder("accounts.getAccountInfo").appendQueryParameter("regToken", optString).build(), new GigyaClient$3(this.client, optString));
            } else if (i == 206002) {
                if (dialogFragment.isAdded()) {
                    dialogFragment.dismissAllowingStateLoss();
                }
                AlertDialogFragment.newInstance(0, R.string.gigya_pending_verification, false).show(fragmentActivity.getSupportFragmentManager(), "alert");
            }
        }
    }
