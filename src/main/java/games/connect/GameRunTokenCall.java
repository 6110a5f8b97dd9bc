package games.connect;

import android.os.Bundle;
import android.os.IBinder;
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
 * Unlocks the achievement with the given id through the games service's binder; as a
 * ConnectRequest it schedules a copy of itself as a write.
 */
public final class GameRunTokenCall implements RemoteCall, ConnectRequest { public String achievementId;

    public GameRunTokenCall(String achievementId) {
        this.achievementId = achievementId;
    }

    @Override
    public final void accept(Object clientObject, Object taskObject) throws RemoteException {
        GamesClientImpl client = (GamesClientImpl) clientObject;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) taskObject;
        String achievementId = this.achievementId;
        client.getClass();
        // No callback is created when there is no task source.
        TaskResultCallback callback = taskCompletionSource == null ? null : new TaskResultCallback(2, taskCompletionSource);
        try {
            GamesServiceProxy service = (GamesServiceProxy) client.getService();
            ConnectSessionInfo connectSessionInfo = client.sessionManager.sessionInfo;
            IBinder binder = connectSessionInfo.binder;
            Bundle bundle = connectSessionInfo.toBundle();
            // Write order is the layout the service reads: callback, achievement id, session binder,
            // then the session bundle.
            Parcel data = service.obtainData();
            ParcelHelper.writeStrongInterface(data, callback);
            data.writeString(achievementId);
            data.writeStrongBinder(binder);
            ParcelHelper.writeTypedObject(data, bundle);
            service.transact(5024, data);
        } catch (SecurityException e) {
            TaskUtils.onSecurityException(taskCompletionSource);
        }
    }

    @Override
    public final Task execute(GoogleApi googleApi) {
        // Schedules a fresh copy, so the pending call does not share this instance's mutable
        // achievementId field.
        return googleApi.doWrite(TaskApiCall.builder().run(new GameRunTokenCall(this.achievementId)).setMethodKey(6695).build());
    }
}
