package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.themountain1059.R;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Handles the response to an email and password login.
     */
    class GigyaClient$2 extends GigyaClient.GigyaResponseListener {
        public final GigyaClient client;
        public final String email;
        public final String password;

        public GigyaClient$2(GigyaClient gigyaClient, String email, String password) {
            super(0);
            this.client = gigyaClient;
            this.email = email;
            this.password = password;
        }

        @Override
        public final void onLoadComplete(JSONObject jsonObject) {
            this.client._loading.dismissAllowingStateLoss();
            try {
                // A missing UID falls through to the error path. On success the UID, email and
                // password go on with type 0.
                GigyaClient._access$300(this.client, jsonObject.getString("UID"), this.email, this.password, 0);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException parsing response for accounts.login: " + e.getMessage());
                // A null message makes the alert below use the generic invalid-login text.
                onLoadError(-3, null, null);
            }
        }

        @Override
        public final void onLoadError(int i, String str, JSONObject jsonObject) {
            Log.w("GigyaClient", "onLoadError accounts.login " + i + " " + str);
            this.client._loading.dismissAllowingStateLoss();
            // A null or empty server message is replaced by the generic invalid-login string.
            AlertDialogFragment.newInstance(null, TextUtils.isEmpty(str) ? this.client.activity.getString(R.string.triton_invalid_login) : str, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }
    }
