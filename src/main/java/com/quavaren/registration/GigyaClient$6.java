package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.themountain1059.R;

import org.json.JSONObject;

    /**
     * Handles the response to a password reset request.
     */
    class GigyaClient$6 extends GigyaClient.GigyaResponseListener {
        public final GigyaClient client;

        public GigyaClient$6(GigyaClient gigyaClient) {
            super(0);
            this.client = gigyaClient;
        }

        @Override
        public final void onLoadComplete(JSONObject jsonObject) {
            this.client._loading.dismissAllowingStateLoss();
            // Success only confirms that the recovery message was sent.
            AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }

        @Override
        public final void onLoadError(int i, String str, JSONObject jsonObject) {
            this.client._loading.dismissAllowingStateLoss();
            Log.w("GigyaClient", "onLoadError accounts.resetPassword " + i + " " + str);
            // A null or empty message falls back to the generic failure text. The title is always
            // the not-sent string.
            if (TextUtils.isEmpty(str)) {
                str = this.client.activity.getString(R.string.triton_recover_failed);
            }
            AlertDialogFragment.newInstance(this.client.activity.getString(R.string.triton_recover_not_sent), str, false).show(this.client.activity.getSupportFragmentManager(), "alert");
        }
    }
