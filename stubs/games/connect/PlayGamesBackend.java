// Stand-in for the Play Games services SDK: the games service of one application, in process.
package games.connect;

import android.app.Application;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import games.model.AuthenticationResult;
import games.model.Conflict;
import games.model.ResultHolder;
import saved.SavedData;
import saved.SavedDataEntity;

/**
 * Keeps what the games service would keep for the signed-in player: unlocked achievements, the
 * best score per leaderboard and the saved games. GamesCallRunner and SnapshotsClientImpl serve
 * the app's calls from it. Nothing is sent anywhere and nothing survives the process.
 */
public final class PlayGamesBackend {
    /** Saved-games status codes of the games service. */
    static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 26576;
    /** The conflict policy that leaves a conflict to the caller; the others settle it here. */
    static final int POLICY_MANUAL = -1;

    private static final Map<Application, PlayGamesBackend> backends = new WeakHashMap<>();

    public final Application application;
    /** Gives a fresh task source for each sign-in check. */
    public final Supplier<TaskCompletionSource<AuthenticationResult>> pendingAuth = TaskCompletionSource::new;
    /** Whether the player is signed in; false makes every call fail with SIGN_IN_REQUIRED. */
    public volatile boolean authenticated = true;
    public final Set<String> unlockedAchievements = new LinkedHashSet<>();
    /** Best score per leaderboard id. */
    public final Map<String, Long> submittedScores = new HashMap<>();
    /** Committed bytes per saved-game name. */
    public final Map<String, byte[]> snapshots = new HashMap<>();
    /** A conflict staged against a saved game; the next manual-policy open of it reports it. */
    public volatile PendingConflict pendingConflict;

    private PlayGamesBackend(Application application) {
        this.application = application;
    }

    /** The same backend for the same application. */
    public static PlayGamesBackend forApplication(Application application) {
        synchronized (backends) {
            PlayGamesBackend backend = backends.get(application);
            if (backend == null) {
                backend = new PlayGamesBackend(application);
                backends.put(application, backend);
            }
            return backend;
        }
    }

    /** Completes taskCompletionSource with the sign-in state of the application's player. */
    public static Task<AuthenticationResult> isAuthenticated(Application application, TaskCompletionSource<AuthenticationResult> taskCompletionSource) {
        taskCompletionSource.trySetResult(new AuthenticationResult(forApplication(application).authenticated));
        return taskCompletionSource.getTask();
    }

    synchronized void unlock(String achievementId) {
        unlockedAchievements.add(achievementId);
    }

    /** A leaderboard keeps the best score it was sent. */
    synchronized void submitScore(String leaderboardId, long score) {
        Long best = submittedScores.get(leaderboardId);
        if (best == null || score > best) {
            submittedScores.put(leaderboardId, score);
        }
    }

    /**
     * Opens the saved game name: a staged conflict on it comes back as a Conflict under the manual
     * policy; any other policy settles it by keeping the committed version. A missing save is
     * created empty (committed only by commit) or fails with STATUS_SNAPSHOT_NOT_FOUND.
     */
    synchronized ResultHolder open(int conflictPolicy, String name, boolean createIfNotFound) throws ApiException {
        PendingConflict conflict = pendingConflict;
        byte[] stored = snapshots.get(name);
        if (conflict != null && conflict.name.equals(name)) {
            byte[] local = stored != null ? stored : new byte[0];
            if (conflictPolicy == POLICY_MANUAL) {
                return new ResultHolder(null, new Conflict(new SavedDataEntity(name, local), conflict.conflictId,
                        new SavedDataEntity(name, conflict.serverBytes)));
            }
            pendingConflict = null;
        }
        if (stored == null) {
            if (!createIfNotFound) {
                throw new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND));
            }
            stored = new byte[0];
        }
        return new ResultHolder(new SavedDataEntity(name, stored), null);
    }

    synchronized void commit(SavedData snapshot) {
        snapshots.put(snapshot.getUniqueName(), snapshot.getSnapshotContents().readFully());
    }

    /** Keeps snapshot's contents as the saved game of the conflict and returns it reopened. */
    synchronized ResultHolder resolveConflict(String conflictId, SavedData snapshot) throws ApiException {
        PendingConflict conflict = pendingConflict;
        if (conflict == null || !conflict.conflictId.equals(conflictId)) {
            throw new ApiException(new Status(STATUS_SNAPSHOT_CONFLICT_MISSING));
        }
        byte[] kept = snapshot.getSnapshotContents().readFully();
        snapshots.put(conflict.name, kept);
        pendingConflict = null;
        return new ResultHolder(new SavedDataEntity(conflict.name, kept), null);
    }

    /** Another device's version of the saved game name, not yet reconciled. */
    public static final class PendingConflict {
        public final String name;
        public final String conflictId;
        public final byte[] serverBytes;

        public PendingConflict(String name, String conflictId, byte[] serverBytes) {
            this.name = name;
            this.conflictId = conflictId;
            this.serverBytes = serverBytes;
        }
    }
}
