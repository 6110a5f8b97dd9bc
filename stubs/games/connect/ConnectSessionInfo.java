// Stand-in for the Play Games services SDK: where the games service places its pop-ups.
package games.connect;

import android.os.Bundle;
import android.os.IBinder;

/** The window token of the activity that shows Play Games pop-ups; null until one is known. */
public final class ConnectSessionInfo {
    public final IBinder binder;

    public ConnectSessionInfo(IBinder binder) {
        this.binder = binder;
    }

    /** The placement sent along with the binder; the stand-in has none to add. */
    public Bundle toBundle() {
        return new Bundle();
    }
}
