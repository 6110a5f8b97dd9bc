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
 * Sends a game run token with a timestamp; gameRunToken is typed Object but must hold a String,
 * since accept and execute cast it.
 */
public final class RunTokenWithTimeCall implements ConnectRequest, RemoteCall { public Object gameRunToken; public long timestamp;

    public RunTokenWithTimeCall(String gameRunToken, long timestamp) {
        this.gameRunToken = gameRunToken;
        this.timestamp = timestamp;
    }

    @Override
    public final void accept(Object clientObject, Object taskObject) throws RemoteException {
        GamesClientImpl client = (GamesClientImpl) clientObject;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) taskObject;
        String token = (String) this.gameRunToken;
        long time = this.timestamp;
        client.getClass();
        try {
            GamesServiceProxy service = (GamesServiceProxy) client.getService();
            // Unlike GameRunTokenCall, a callback is always created here, even for a null task
            // source.
            TaskResultCallback callback = new TaskResultCallback(0, taskCompletionSource);
            Parcel data = service.obtainData();
            // Write order is the layout the service reads: callback, token, timestamp, then a null
            // string in the last slot.
            ParcelHelper.writeStrongInterface(data, callback);
            data.writeString(token);
            data.writeLong(time);
            data.writeString(null);
            service.transact(7002, data);
        } catch (SecurityException e) {
            TaskUtils.onSecurityException(taskCompletionSource);
        }
    }

    @Override
    public final Task execute(GoogleApi googleApi) { RunTokenWithTimeCall runTokenWithTimeCall = new RunTokenWithTimeCall((String) this.gameRunToken, this.timestamp);
        return googleApi.doWrite(TaskApiCall.builder().run(runTokenWithTimeCall).setMethodKey(6707).build()); }
}
