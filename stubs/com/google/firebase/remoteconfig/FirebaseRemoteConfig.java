// Stand-in for Firebase Remote Config: the config of the default namespace, without a network.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Values are read from the activated config, then from the defaults. There is no server: a fetch
 * activates what a host put in fetchedConfigsCache, and otherwise finds nothing new.
 */
public final class FirebaseRemoteConfig {
    /** Runs each task at once on the caller's thread. */
    public final Executor executor = Runnable::run;
    public final ConfigCacheClient fetchedConfigsCache = new ConfigCacheClient();
    public final ConfigCacheClient activatedConfigsCache = new ConfigCacheClient();
    public final ConfigCacheClient defaultConfigsCache = new ConfigCacheClient();
    public final ConfigGetParameterHandler getHandler =
            new ConfigGetParameterHandler(activatedConfigsCache, defaultConfigsCache);
    public volatile FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings();

    /** Replaces the defaults; every value is kept in its string form (byte arrays as UTF-8). */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                Object value = entry.getValue();
                json.put(entry.getKey(), value instanceof byte[]
                        ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value));
            }
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        defaultConfigsCache.put(new ConfigContainer(json));
        return Tasks.forResult(null);
    }

    /** True when a fetched config was activated, false when there was none to activate. */
    public Task<Boolean> fetchAndActivate() {
        ConfigContainer fetched = fetchedConfigsCache.getBlocking();
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        activatedConfigsCache.put(fetched);
        fetchedConfigsCache.clear();
        return Tasks.forResult(true);
    }

    public boolean getBoolean(String key) {
        return getHandler.getBoolean(key);
    }
}
