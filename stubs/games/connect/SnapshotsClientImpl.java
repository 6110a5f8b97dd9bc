// Stand-in for the Play Games services SDK: the saved-games client over a GamesCallRunner.
package games.connect;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import games.model.SnapshotsClient;
import saved.SavedData;

/**
 * Resolves a saved-game conflict through runner's PlayGamesBackend and fails with SIGN_IN_REQUIRED
 * while signed out. A backend ApiException comes back as a failed task and is not thrown.
 */
public final class SnapshotsClientImpl implements SnapshotsClient {
    public final GamesCallRunner runner;

    public SnapshotsClientImpl(GamesCallRunner runner) {
        this.runner = runner;
    }

    @Override
    public Task resolveConflict(String conflictId, SavedData snapshot) {
        if (!runner.backend.authenticated) {
            return GamesCallRunner.failed(CommonStatusCodes.SIGN_IN_REQUIRED);
        }
        try {
            return Tasks.forResult(runner.backend.resolveConflict(conflictId, snapshot));
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }
}
