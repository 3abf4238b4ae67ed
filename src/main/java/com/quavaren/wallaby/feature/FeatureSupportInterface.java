package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.ApiType;

/**
 * What the host activity does for the features' fragments.
 */
public interface FeatureSupportInterface {

    void showFeatureContentFragment(Fragment source, Feature.DetailDisplayType type, Fragment content);

    Object getApiOfType(ApiType type);

    RegistrationClient getRegistrationClient();
}
