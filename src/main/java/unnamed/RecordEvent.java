/*
 * An immutable event naming one recording action; subscribers switch on action to start recording,
 * stop it or take a screenshot.
 */
package unnamed;

/**
 * Screen recording and screenshot requests from the meeting page.
 */
public class RecordEvent {
    public enum RecordAction { SCREEN_RECORD_START, SCREEN_RECORD_STOP, SCREENSHOT }

    public final RecordAction action;

    public RecordEvent(RecordAction action) {
        this.action = action;
    }
}
