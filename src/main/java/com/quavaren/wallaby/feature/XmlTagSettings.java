package com.quavaren.wallaby.feature;

import org.json.JSONObject;

/**
 * How one field of a feed item is read and shown: the feed's tag name, whether it holds HTML,
 * whether it is shown in the list and in the content, and the date pattern it is shown with.
 */
public class XmlTagSettings {

    public final String name;
    public final boolean isHtml;
    public final boolean isInList;
    public final boolean isInContent;
    public final String inputFormat;
    public final String outputFormat;

    public XmlTagSettings(JSONObject json) {
        name = json.optString("name");
        isHtml = json.optBoolean("html");
        isInList = json.optBoolean("inList", true);
        isInContent = json.optBoolean("inContent", true);
        inputFormat = json.optString("inputFormat", null);
        outputFormat = json.optString("outputFormat", null);
    }

    /**
     * The settings named in the feature's JSON, or null when it has none.
     */
    public static XmlTagSettings from(JSONObject feature, String name) {
        JSONObject json = feature.optJSONObject(name);
        return json != null ? new XmlTagSettings(json) : null;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public boolean isInContent() {
        return isInContent;
    }

    public String getOutputFormat() {
        return outputFormat;
    }
}
