/*
 * Runs both ends of a call between the app and a Peer. Incoming calls arrive as "direction" invite
 * commands relayed by the server, which makes the app post an INVITE event and start
 * AcceptActivity with a ringtone. Accept, deny and hangup each send or receive a direction command
 * and finish the screen. Outgoing calls start from MainActivity.callUser into WebActivity, where
 * the callee's deny refreshes the page by JavaScript and accept loads the meeting URL. Meeting
 * URLs carry the room and a channel of the form roomId_uid_0, always built from the uid of the
 * user signed in on the app.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.accept.AcceptActivity;
import com.dorlarix.starlink.ui.web.WebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import unnamed.MessageEvent;

public class CallTest extends AppTest {
    /** A phone with a ringtone and the ringer turned up. */
    @Before
    public void setUpRingtone() {
        // ShadowMediaPlayer can prepare only sources it has media info for. Here the default
        // ringtone gets a 1000 ms duration with no preparation delay, and a non-zero ring volume
        // makes it audible.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /**
     * Builds the command the server relays to userId: the payload holds the call type, the
     * sender's whole user JSON as from, and the room.
     */
    private static String direction(String type, JSONObject from, String to, String roomId) throws Exception {
        return new JSONObject().put("type", "command").put("cmd", "direction").put("payload", new JSONObject()
                .put("type", type).put("userId", to).put("from", from).put("roomId", roomId)).toString();
    }

    /** lisi is signed in on the app; zhangsan calls from his own device. */
    private AcceptActivity ring(Peer caller, Events events) throws Exception {
        // u2 is the uid of the account signed in on the app, so the server relays the invite to
        // the app's socket.
        caller.socket.send(direction("invite", caller.user, "u2", "room-1"));
        assertEquals(MessageEvent.Type.INVITE, events.next(MessageEvent.class).type);
        // The app starts AcceptActivity through the application context, so the intent is taken
        // from the application's queue rather than an activity's.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AcceptActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AcceptActivity.class, intent).setup().get();
    }

    @Test
    public void incomingCallRingsAndAcceptOpensMeeting() throws Exception {
        signIn("lisi", "123456");
        Events events = connectApp();
        Peer zhangsan = new Peer("zhangsan", "123456");
        AcceptActivity accept = ring(zhangsan, events);
        // The message view shows the caller's display name, taken from the payload's from object.
        assertEquals("张三", ((TextView) accept.findViewById(R.id.tv_message)).getText().toString());
        assertTrue(accept.ringtone.isPlaying());

        accept.acceptButton.performClick();
        // The answer back to the caller carries type accept and the answering user, u2, as from.
        JSONObject answer = zhangsan.next().getJSONObject("payload");
        assertEquals("accept", answer.getString("type"));
        assertEquals("u2", answer.getJSONObject("from").getString("uid"));
        // Room room-1 and own uid u2 give channelID room-1_u2_0.
        assertEquals("file:///android_asset/index.html#/conferenceDetail?id=u2&roomId=room-1&channelID=room-1_u2_0",
                shadowOf(accept).getNextStartedActivity().getStringExtra("url"));
        assertTrue(accept.isFinishing());
        assertFalse(accept.ringtone.isPlaying());
    }

    @Test
    public void denyAnswersAndHangUpOrBadPayloadCloses() throws Exception {
        signIn("lisi", "123456");
        Events events = connectApp();
        Peer zhangsan = new Peer("zhangsan", "123456");
        AcceptActivity deny = ring(zhangsan, events);
        deny.denyButton.performClick();
        assertEquals("deny", zhangsan.next().getJSONObject("payload").getString("type"));
        assertTrue(deny.isFinishing());
        assertEquals(null, shadowOf(deny).getNextStartedActivity());

        // The same Peer rings again, so that hangup is tested on a second, fresh AcceptActivity.
        AcceptActivity hungUp = ring(zhangsan, events);
        zhangsan.socket.send(direction("hangup", zhangsan.user, "u2", "room-1"));
        // The hangup travels through the socket thread before it reaches the main looper, so the
        // test waits rather than idling once.
        idleUntil(hungUp::isFinishing);
        assertEquals("对方已挂断", ShadowToast.getTextOfLatestToast());
        assertFalse(hungUp.ringtone.isPlaying());

        // "{}" has none of the payload fields, and accepting must still close the screen and stop
        // the ring.
        Intent bad = new Intent(app(), AcceptActivity.class).putExtra("message", "?").putExtra("payload", "{}");
        AcceptActivity malformed = Robolectric.buildActivity(AcceptActivity.class, bad).setup().get();
        malformed.acceptButton.performClick();
        assertTrue(malformed.isFinishing());
        assertFalse(malformed.ringtone.isPlaying());

        // A phone with no ringtone still shows the call and answers it
        ShadowMediaPlayer.resetStaticState();
        // Leftover events are dropped so that ring's next(MessageEvent) cannot pick up a stale one
        // instead of the new INVITE.
        events.received.clear();
        AcceptActivity silent = ring(zhangsan, events);
        assertNull(silent.ringtone);
        silent.denyButton.performClick();
        assertEquals("deny", zhangsan.next().getJSONObject("payload").getString("type"));
        assertTrue(silent.isFinishing());
    }

    /** zhangsan is signed in on the app and calls lisi, who answers from his own device. */
    @Test
    public void outgoingCallLoadsMeetingOnAcceptAndRefreshesOnDeny() throws Exception {
        JSONObject self = signIn("zhangsan", "123456");
        Events events = connectApp();
        Peer lisi = new Peer("lisi", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app chooses the room, so the test reads roomId from the invite the callee receives.
        main.callUser("u2", "1002", "lisi", "李四");
        JSONObject invite = lisi.next().getJSONObject("payload");
        String roomId = invite.getString("roomId");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(page.webView.getUrl().contains("userId=u2&roomId=" + roomId));

        // Sent to u1, the uid signed in on the app.
        lisi.socket.send(direction("deny", lisi.user, "u1", roomId));
        assertEquals(MessageEvent.Type.REFUSE, events.next(MessageEvent.class).type);
        ShadowWebView web = shadowOf(page.webView);
        // The deny arrives on a socket thread and the script runs only after the main looper
        // handles it, so the test polls for it.
        idleUntil(() -> web.getLastEvaluatedJavascript() != null);
        assertEquals("refreshRecordList(); true", web.getLastEvaluatedJavascript());

        lisi.socket.send(direction("accept", lisi.user, "u1", roomId));
        assertEquals(MessageEvent.Type.ACCEPT, events.next(MessageEvent.class).type);
        // Room roomId and own uid u1 give channelID roomId_u1_0, and the page's URL is replaced
        // rather than a new screen being started.
        assertEquals("file:///android_asset/index.html#/conferenceDetail?id=u1&roomId=" + roomId
                + "&channelID=" + roomId + "_u1_0", page.webView.getUrl());
    }
}
