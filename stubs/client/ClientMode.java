// Stand-in for the Play Games services SDK: how a games client follows the app's activities.
package client;

public final class ClientMode {
    /** The default client shows its pop-ups over the current activity, so it tracks them. */
    public static final ClientMode DEFAULT = new ClientMode(true);

    public final boolean trackActivity;

    public ClientMode(boolean trackActivity) {
        this.trackActivity = trackActivity;
    }
}
