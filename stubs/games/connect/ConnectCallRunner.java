// Stand-in for the Play Games services SDK: the remote call behind GamesConnectClient.performStep.
package games.connect;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/** There is no connect service to reach, so the step fails with API_NOT_CONNECTED. */
public final class ConnectCallRunner implements RemoteCall {
    public final GamesConnectClient client;
    public final ConnectStepRequest request;

    public ConnectCallRunner(GamesConnectClient client, ConnectStepRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void accept(Object clientObject, Object taskObject) {
        ((TaskCompletionSource) taskObject).trySetException(
                new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
