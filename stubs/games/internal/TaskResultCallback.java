// Stand-in for the Play Games services SDK: the callback binder a games call hands the service.
package games.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.tasks.TaskCompletionSource;

/** Carries the task source of one call; kind names the call it answers. */
public final class TaskResultCallback extends Binder implements IInterface {
    public final int kind;
    public final TaskCompletionSource taskCompletionSource;

    public TaskResultCallback(int kind, TaskCompletionSource taskCompletionSource) {
        this.kind = kind;
        this.taskCompletionSource = taskCompletionSource;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
