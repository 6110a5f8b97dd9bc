// Stand-in for Firebase Remote Config: reads a value from the activated config, then the defaults.
package com.google.firebase.remoteconfig.internal;

import android.util.Log;

import org.json.JSONException;

import java.util.regex.Pattern;

public final class ConfigGetParameterHandler {
    static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    public final ConfigCacheClient activatedConfigsCache;
    public final ConfigCacheClient defaultConfigsCache;

    public ConfigGetParameterHandler(ConfigCacheClient activatedConfigsCache, ConfigCacheClient defaultConfigsCache) {
        this.activatedConfigsCache = activatedConfigsCache;
        this.defaultConfigsCache = defaultConfigsCache;
    }

    /** The value of key in cache's container, or null when the cache is empty or lacks the key. */
    public static String getStringFromCache(ConfigCacheClient cache, String key) {
        ConfigContainer container = cache.getBlocking();
        if (container == null) {
            return null;
        }
        try {
            return container.configsJson.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Tells the listeners of activated values that key was read from container. The stand-in has
     * no such listeners (the SDK's are for personalization), so there is no one to tell.
     */
    public void callListeners(ConfigContainer container, String key) {
    }

    /** An activated value that reads as a boolean wins, then a default one; otherwise false. */
    public boolean getBoolean(String key) {
        String active = getStringFromCache(activatedConfigsCache, key);
        if (active != null) {
            if (TRUE_REGEX.matcher(active).matches()) {
                callListeners(activatedConfigsCache.getBlocking(), key);
                return true;
            }
            if (FALSE_REGEX.matcher(active).matches()) {
                callListeners(activatedConfigsCache.getBlocking(), key);
                return false;
            }
        }
        String value = getStringFromCache(defaultConfigsCache, key);
        if (value != null) {
            if (TRUE_REGEX.matcher(value).matches()) {
                return true;
            }
            if (FALSE_REGEX.matcher(value).matches()) {
                return false;
            }
        }
        Log.w("FirebaseRemoteConfig", String.format("No value of type '%s' exists for parameter key '%s'.", "Boolean", key));
        return false;
    }
}
