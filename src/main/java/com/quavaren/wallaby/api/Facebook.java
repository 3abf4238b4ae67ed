package com.quavaren.wallaby.api;

import android.content.Context;

import com.facebook.FacebookSdk;

import org.json.JSONObject;

/**
 * The Facebook entry of the app's configuration: the app id and client token the Facebook SDK
 * runs with, and the domain whose "graph." host answers its Graph API requests.
 */
public class Facebook {

    public final String _appId;
    public final String _clientToken;
    public final String _domain;

    public Facebook(JSONObject json) {
        _appId = json.optString("appId");
        _clientToken = json.optString("clientToken");
        _domain = json.optString("domain", FacebookSdk.getFacebookDomain());
    }

    /**
     * Sets the Facebook SDK up with these settings; it must run before LoginManager or
     * AccessToken are used.
     */
    public void setUpSdk(Context context) {
        FacebookSdk.setApplicationId(_appId);
        FacebookSdk.setClientToken(_clientToken);
        FacebookSdk.setFacebookDomain(_domain);
        FacebookSdk.sdkInitialize(context);
    }
}
