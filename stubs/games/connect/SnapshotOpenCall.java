// Stand-in for the Play Games services SDK: the request that opens a saved game.
package games.connect;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

/**
 * conflictPolicy: -1 leaves a conflict to the caller (manual), 2 keeps the last known good
 * version, 4 the one with the highest progress. Served by GamesCallRunner.
 */
public final class SnapshotOpenCall implements ConnectRequest {
    public final int conflictPolicy;
    public final String name;
    public final boolean createIfNotFound;

    public SnapshotOpenCall(int conflictPolicy, String name, boolean createIfNotFound) {
        this.conflictPolicy = conflictPolicy;
        this.name = name;
        this.createIfNotFound = createIfNotFound;
    }

    @Override
    public Task execute(GoogleApi googleApi) {
        return GamesCallRunner.failed(CommonStatusCodes.API_NOT_CONNECTED);
    }
}
