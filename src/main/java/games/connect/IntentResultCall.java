/*
 * Remote call and ConnectRequest pair. execute queues a copied instance as a read. accept, which
 * runs later with the games client and a TaskCompletionSource, makes a synchronous binder
 * transaction and completes the task with the Intent from the reply. The request parcel is
 * recycled in finally. The reply is recycled after it is read, or before a RuntimeException is
 * rethrown.
 */
package games.connect;

import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import client.GamesClientImpl;
import games.internal.GamesServiceProxy;

import java.io.Serializable;

/**
 * Blocking read: sends a string and two ints, then hands the Intent from the reply to the task
 * source; leaderboardId must hold a String when accept runs.
 */
public final class IntentResultCall implements RemoteCall, ConnectRequest { public Serializable leaderboardId; public int firstValue; public int secondValue;

    public IntentResultCall(String leaderboardId, int firstValue, int secondValue) {
        this.leaderboardId = leaderboardId;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public IntentResultCall() {
        this.leaderboardId = new Object[16];
    }

    @Override
    public final void accept(Object clientObject, Object taskObject) throws RemoteException {
        // All fields are copied into locals first, so a non-String leaderboardId makes this cast
        // throw ClassCastException before anything is sent.
        String leaderboardId = (String) this.leaderboardId;
        int first = this.firstValue;
        int second = this.secondValue;
        GamesClientImpl client = (GamesClientImpl) clientObject;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) taskObject;
        GamesServiceProxy service = (GamesServiceProxy) client.getService();
        Parcel request = service.obtainData();
        request.writeString(leaderboardId);
        request.writeInt(first);
        request.writeInt(second);
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes this a two-way call, so the reply is filled in before transact returns.
            service.remote.transact(18001, request, reply, 0);
            // readException rethrows, as a RuntimeException, any exception the service wrote into
            // the reply; the catch below then recycles the reply before passing the exception on.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        // The reply is read completely before it is recycled, and the task is completed only after
        // that.
        Intent intent = (Intent) ParcelHelper.readTypedObject(reply, Intent.CREATOR);
        reply.recycle();
        taskCompletionSource.setResult(intent);
    }

    @Override
    public final Task execute(GoogleApi googleApi) {
        // Queued with doRead on a fresh copy, so the queued call keeps its own leaderboardId and
        // its own two int values.
        return googleApi.doRead(TaskApiCall.builder().run(new IntentResultCall((String) this.leaderboardId, this.firstValue, this.secondValue)).setMethodKey(6701).build());
    }
}
