/*
 * GoogleApi client bound to the static GamesConnect API, which the static initializer builds from
 * a fresh ClientKey and a GamesConnectClientBuilder. performStep wraps a ConnectStepRequest in a
 * ConnectCallRunner task.
 */
package games.connect;

import android.content.ContextWrapper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class GamesConnectClient extends GoogleApi { public GamesConnectClient(ContextWrapper contextWrapper, ConnectOptions connectOptions) { super(contextWrapper, API, connectOptions, GoogleApi.Settings.DEFAULT_SETTINGS); }
 /**
  * autoResolveMissingFeatures sets both the builder flag and the scheduling: true uses doWrite,
  * and false uses doBestEffortWrite.
  */
 public final Task performStep(ConnectStepRequest connectStepRequest, boolean autoResolveMissingFeatures) { TaskApiCall taskApiCall = TaskApiCall.builder().run(new ConnectCallRunner(this, connectStepRequest)).setMethodKey(6737).setAutoResolveMissingFeatures(autoResolveMissingFeatures).build(); return autoResolveMissingFeatures ? doWrite(taskApiCall) : doBestEffortWrite(taskApiCall); }
 static { Api.ClientKey clientKey = new Api.ClientKey(); Api.AbstractClientBuilder gamesConnectClientBuilder = new GamesConnectClientBuilder(); API = new Api("GamesConnect.API", gamesConnectClientBuilder, clientKey); }
    public static final Api API;
}
