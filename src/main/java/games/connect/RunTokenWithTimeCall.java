/*
 * Remote call and ConnectRequest pair. execute queues a copy of the id and score as a write.
 * accept later sends them through the games service with a callback tied to the task. A
 * SecurityException while getting the service or sending is passed to the task instead of thrown,
 * but a RemoteException reaches the caller.
 */
package games.connect;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import client.GamesClientImpl;
import games.internal.GamesServiceProxy;
import games.internal.TaskResultCallback;
import games.util.TaskUtils;

/**
 * Submits a score to the leaderboard with the given id.
 */
public final class RunTokenWithTimeCall implements ConnectRequest, RemoteCall { public String leaderboardId; public long score;

    public RunTokenWithTimeCall(String leaderboardId, long score) {
        this.leaderboardId = leaderboardId;
        this.score = score;
    }

    @Override
    public final void accept(Object clientObject, Object taskObject) throws RemoteException {
        GamesClientImpl client = (GamesClientImpl) clientObject;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) taskObject;
        String leaderboardId = this.leaderboardId;
        long score = this.score;
        client.getClass();
        try {
            GamesServiceProxy service = (GamesServiceProxy) client.getService();
            // accept never sets a result itself; the task completes only through this callback or
            // through the SecurityException handler.
            TaskResultCallback callback = new TaskResultCallback(0, taskCompletionSource);
            Parcel data = service.obtainData();
            // Write order is the layout the service reads: callback, leaderboard id, score, then a
            // null string in the last slot.
            ParcelHelper.writeStrongInterface(data, callback);
            data.writeString(leaderboardId);
            data.writeLong(score);
            data.writeString(null);
            service.transact(7002, data);
        } catch (SecurityException e) {
            // Turns the failure into a task outcome, so callers see it through the Task rather
            // than as an exception.
            TaskUtils.onSecurityException(taskCompletionSource);
        }
    }

    @Override
    public final Task execute(GoogleApi googleApi) {
        // The copy carries the same id and score, so later changes to this instance's public
        // fields do not reach the queued call.
        return googleApi.doWrite(TaskApiCall.builder().run(new RunTokenWithTimeCall(this.leaderboardId, this.score)).setMethodKey(6707).build()); }
}
