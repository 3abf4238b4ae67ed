package com.quavaren.wallaby.data;

/**
 * Something that can be shared as text.
 */
public interface Shareable {

    String getShareText();
}
