// Stand-in for the Play Games services SDK: runs the app's games calls against PlayGamesBackend.
package games.connect;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Serves each request in process, never through a GoogleApi (there is no Play services app to bind
 * to): unlocks and scores are recorded, saved games opened and committed, and the two screens come
 * back as Intents. Every call fails with SIGN_IN_REQUIRED while the player is signed out.
 */
public final class GamesCallRunner {
    static final String LEADERBOARD_ACTIVITY = "com.alrevo.game.LeaderboardActivity";
    static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    public final PlayGamesBackend backend;
    public final int kind;

    public GamesCallRunner(PlayGamesBackend backend, int kind) {
        this.backend = backend;
        this.kind = kind;
    }

    public Task run(ConnectRequest request) {
        if (!backend.authenticated) {
            return failed(CommonStatusCodes.SIGN_IN_REQUIRED);
        }
        try {
            if (request instanceof GameRunTokenCall) {
                backend.unlock(((GameRunTokenCall) request).achievementId);
                return Tasks.forResult(null);
            }
            if (request instanceof RunTokenWithTimeCall) {
                RunTokenWithTimeCall call = (RunTokenWithTimeCall) request;
                backend.submitScore(call.leaderboardId, call.score);
                return Tasks.forResult(null);
            }
            if (request instanceof IntentResultCall) {
                // The stand-in's leaderboard screen is the app's own.
                Intent intent = new Intent().setClassName(backend.application, LEADERBOARD_ACTIVITY)
                        .putExtra(EXTRA_LEADERBOARD_ID, (String) ((IntentResultCall) request).leaderboardId);
                return intentTask(intent);
            }
            if (request instanceof AchievementsIntentCall) {
                return intentTask(new Intent(ACTION_VIEW_ACHIEVEMENTS));
            }
            if (request instanceof SnapshotOpenCall) {
                SnapshotOpenCall call = (SnapshotOpenCall) request;
                return Tasks.forResult(backend.open(call.conflictPolicy, call.name, call.createIfNotFound));
            }
            if (request instanceof SnapshotCommitCall) {
                SnapshotCommitCall call = (SnapshotCommitCall) request;
                backend.commit(call.snapshot);
                return Tasks.forResult(call.snapshot);
            }
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
        return failed(CommonStatusCodes.API_NOT_CONNECTED);
    }

    /** A screen is handed out only if an activity can show it, so starting it cannot fail. */
    private Task intentTask(Intent intent) {
        if (intent.resolveActivity(backend.application.getPackageManager()) == null) {
            return failed(CommonStatusCodes.API_NOT_CONNECTED);
        }
        return Tasks.forResult(intent);
    }

    static Task failed(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
