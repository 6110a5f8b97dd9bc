// Stand-in for the Play Games services SDK: the request interface of the *Call classes.
package games.connect;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

/**
 * A Play Games request that can schedule itself on a GoogleApi. The stand-in path never does:
 * GamesCallRunner serves each request in process.
 */
public interface ConnectRequest {
    Task execute(GoogleApi googleApi);
}
