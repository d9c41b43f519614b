/*
 * An immutable event that pairs a signalling message's text with its Type, so subscribers branch
 * on type and only then read data the way that type needs.
 */
package unnamed;

/**
 * A signalling message posted on the event bus; data is the message text or, for ACCEPT, the
 * meeting page URL.
 */
public class MessageEvent {
    public enum Type { DEFAULT, ACCEPT, REFUSE, INVITE, HANGUP, FINISH }

    public final String data;
    public final Type type;

    public MessageEvent(String data, Type type) {
        this.data = data;
        this.type = type;
    }
}
