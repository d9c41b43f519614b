/*
 * An immutable event carrying one flag, whether the signalling socket is now connected;
 * subscribers update their connection state from it.
 */
package unnamed;

/**
 * Posted when the signalling socket opens, closes or fails.
 */
public class NetworkEvent {
    public final boolean connected;

    public NetworkEvent(boolean connected) {
        this.connected = connected;
    }
}
