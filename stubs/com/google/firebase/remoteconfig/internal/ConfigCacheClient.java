// Stand-in for Firebase Remote Config: holds one ConfigContainer (fetched, activated or defaults).
package com.google.firebase.remoteconfig.internal;

/** In memory only; the SDK would also keep it in a file. */
public final class ConfigCacheClient {
    private volatile ConfigContainer container;

    /** The held container, or null when there is none. */
    public ConfigContainer getBlocking() {
        return container;
    }

    public void put(ConfigContainer configContainer) {
        container = configContainer;
    }

    public void clear() {
        container = null;
    }
}
