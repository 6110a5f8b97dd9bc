// Stand-in for the Play Games services SDK: the request that commits and closes a saved game.
package games.connect;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

import saved.SavedData;
import saved.SavedDataMetadataChange;

/** Served by GamesCallRunner, which keeps the contents; the stand-in keeps no metadata. */
public final class SnapshotCommitCall implements ConnectRequest {
    public final SavedData snapshot;
    public final SavedDataMetadataChange change;

    public SnapshotCommitCall(SavedData snapshot, SavedDataMetadataChange change) {
        this.snapshot = snapshot;
        this.change = change;
    }

    @Override
    public Task execute(GoogleApi googleApi) {
        return GamesCallRunner.failed(CommonStatusCodes.API_NOT_CONNECTED);
    }
}
