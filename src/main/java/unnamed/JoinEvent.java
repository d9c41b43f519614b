/*
 * Immutable event carrying one State: JOINING when the join command is sent, then SUCCESS or FAIL
 * from the server's reply.
 */
package unnamed;

/**
 * Progress of joining a room over the signalling socket.
 */
public class JoinEvent {
    public enum State { JOINING, SUCCESS, FAIL }

    public final State state;

    public JoinEvent(State state) {
        this.state = state;
    }
}
