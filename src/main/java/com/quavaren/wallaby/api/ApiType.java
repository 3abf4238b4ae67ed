package com.quavaren.wallaby.api;

/**
 * The outside services the configuration can name.
 */
public enum ApiType {
    FACEBOOK
}
