package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.themountain1059.R;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Handles the account of a pending social registration, fetched with its regToken.
     */
    class GigyaClient$3 extends GigyaClient.GigyaResponseListener {
        public final GigyaClient client;

        public GigyaClient$3(GigyaClient gigyaClient, String regToken) {
            super(0);
            this.client = gigyaClient;
        }

        @Override
        public final void onLoadComplete(JSONObject jsonObject) {
            this.client._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = jsonObject.getJSONObject("profile");
                // Signed in as in finalizeRegistration: "firstName lastName", no password, the social type.
                GigyaClient._access$300(this.client, jsonObject.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", this.client._socialType);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
                onLoadError(-3, null, jsonObject);
            }
        }

        @Override
        public final void onLoadError(int i, String str, JSONObject jsonObject) {
            Log.w("GigyaClient", "onLoadError accounts.getAccountInfo " + i + " " + str);
            this.client._loading.dismissAllowingStateLoss();
            AlertDialogFragment.newInstance(null, TextUtils.isEmpty(str) ? this.client.activity.getString(R.string.gigya_account_info_failed) : str, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }
    }
