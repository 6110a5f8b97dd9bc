// Stand-in for Firebase Remote Config: one set of config values.
package com.google.firebase.remoteconfig.internal;

import org.json.JSONObject;

/** Values by key, each kept as a string. */
public final class ConfigContainer {
    public final JSONObject configsJson;

    public ConfigContainer(JSONObject configsJson) {
        this.configsJson = configsJson;
    }
}
