/*
 * Holds a local and a server saved-data entity together with a key string, all set once at
 * construction.
 */
package games.model;

import saved.SavedData;
import saved.SavedDataEntity;

public final class Conflict {

    public final SavedData local;

    public final String key;

    public final SavedData server;

    public Conflict(SavedDataEntity local, String key, SavedDataEntity server) {
        this.local = local;
        this.key = key;
        this.server = server;
    }
}
