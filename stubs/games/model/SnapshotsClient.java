// Stand-in for the Play Games services SDK: the saved-games client, served by SnapshotsClientImpl.
package games.model;

import com.google.android.gms.tasks.Task;

import saved.SavedData;

public interface SnapshotsClient {
    /** Keeps snapshot as the version of a conflicted save; the task gives a ResultHolder. */
    Task resolveConflict(String conflictId, SavedData snapshot);
}
